// Stand-in for the Paper API: a player's connection, in configuration or in game.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
