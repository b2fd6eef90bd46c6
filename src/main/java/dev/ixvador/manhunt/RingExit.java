package dev.ixvador.manhunt;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Detector de SAÍDA do anel.
 *
 * <p>Quem está a até {@code leaveRadius} do centro conta como "dentro". A saída só é
 * confirmada após {@link #OUTSIDE_TICKS} observações seguidas FORA desse raio, o que evita
 * o piscar na borda.
 *
 * <p>"Dentro" é monotônico por jogador: uma vez dentro, ele só sai do conjunto por
 * {@link #forget(UUID)}. Quem nunca esteve dentro não dispara saída.
 */
public final class RingExit {

    /** Observações seguidas fora do raio para contar como saiu de fato. */
    public static final int OUTSIDE_TICKS = 4;

    /** Raio além do qual um "dentro" conta como fora. */
    private final double leaveRadius;

    private final Set<UUID> inside = new HashSet<>();
    /**
     * Only players already in inside get an entry here.
     */
    private final Map<UUID, Integer> outside = new HashMap<>();

    public RingExit(double leaveRadius) { this.leaveRadius = leaveRadius; }

    /**
     * Observa um jogador a {@code distance} do centro. Devolve {@code true} quando a saída
     * de quem estava dentro fica confirmada.
     */
    public boolean observe(UUID player, double distance) {
        // The boundary is inclusive, so exactly leaveRadius counts as inside and resets the
        // outside count.
        if (distance <= leaveRadius) {
            // Dentro: marca e zera a contagem de fora.
            inside.add(player);
            outside.remove(player);
            return false;
        }
        // Nunca esteve dentro: estar fora não é saída.
        if (!inside.contains(player)) return false;
        // Counts consecutive outside observations. It returns true on the 4th and on every later
        // one until the player is seen inside again or is forgotten.
        return outside.merge(player, 1, Integer::sum) >= OUTSIDE_TICKS;
    }

    /** Esquece o jogador: não é mais rastreado. */
    public void forget(UUID player) {
        inside.remove(player);
        outside.remove(player);
    }

    /**
     * This returns a copy, so callers can call forget while iterating it.
     */
    public Set<UUID> inside() { return Set.copyOf(inside); }

    /** Restaura o conjunto "dentro" salvo, sem confirmar saídas. */
    public void restoreInside(Collection<UUID> players) { inside.addAll(players); }
}
