package dev.ixvador.bot.perception;

import dev.ixvador.platform.Dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Remembers which players have already entered which dimensions. */
public final class FirstTrips {

	private final Set<String> done = new HashSet<>();

	/** Marks the trip and tells whether this was the first one. */
	public boolean first(UUID player, Dimension dimension) {
		// The key is "<uuid>:<NAME>". Set.add returns false for a key already present, so only the
		// first call per pair returns true.
		return done.add(player + ":" + dimension.name());
	}

	public void clear() {
		done.clear();
	}

	public List<String> save() {
		// This is a copy, so the caller can change it without touching the set.
		return new ArrayList<>(done);
	}

	public void load(Collection<String> saved) {
		// Loading replaces what is held rather than merging into it.
		done.clear();
		done.addAll(saved);
	}

	public boolean isEmpty() {
		return done.isEmpty();
	}
}
