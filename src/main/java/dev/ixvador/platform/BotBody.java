package dev.ixvador.platform;

/**
 * The world representation of a bot — a {@link GameLiving} with the body-only operations: its pose and its profile.
 */
public interface BotBody extends GameLiving {

    /** Sets the body's pose. */
    void setPose(Pose pose, boolean fixed);

    /** Applies a profile (name, UUID, skin) to the body. */
    void setProfile(BodyProfile profile);
}
