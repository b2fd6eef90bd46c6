/*
 * Wraps a Bukkit Mannequin as a bot's body, on top of the shared living-entity wrapper. The pose
 * is mapped by enum name, and the profile is built from a neutral BodyProfile snapshot, with a
 * textures property added when a skin is present.
 */
package dev.ixvador.paper;

import com.destroystokyo.paper.profile.ProfileProperty;

import dev.ixvador.platform.BodyProfile;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.Pose;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import org.bukkit.entity.Mannequin;

/** A Bukkit {@link Mannequin} as a {@link BotBody}. */
public final class PaperBotBody extends PaperLiving implements BotBody {

    PaperBotBody(Mannequin mannequin) {
        super(mannequin);
    }

    @Override
    public Mannequin bukkit() {
        return (Mannequin) entity;
    }

    @Override
    public void setPose(Pose pose, boolean fixed) {
        // Matches by constant name, so a neutral Pose with no Bukkit constant of the same name
        // throws IllegalArgumentException; fixed is passed through unchanged.
        bukkit().setPose(org.bukkit.entity.Pose.valueOf(pose.name()), fixed);
    }

    @Override
    public void setProfile(BodyProfile profile) {
        bukkit().setProfile(profile(profile));
    }

    /** A Paper {@link ResolvableProfile} from a neutral snapshot. */
    static ResolvableProfile profile(BodyProfile p) {
        // Name and UUID are always set, and the textures property is added only when skinValue is
        // non-null, with the signature passed as it is.
        ResolvableProfile.Builder builder =
                ResolvableProfile.resolvableProfile().name(p.name()).uuid(p.id());
        if (p.skinValue() != null) {
            builder.addProperty(new ProfileProperty("textures", p.skinValue(), p.skinSignature()));
        }
        return builder.build();
    }
}
