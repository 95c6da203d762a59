/* Stand-in for the Paper server API and for a connected player, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.PlayerInventory;

/** A player the host moves and clicks for; it keeps the messages and experience it receives. */
public final class Player extends Entity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<Component> receivedMessages = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private int totalExperience;

    public Player(World world, Location location, String name) {
        super(world, location, EntityType.PLAYER);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public void sendMessage(Component message) {
        receivedMessages.add(message);
    }

    /** The host's view of the chat: every message this player was sent, oldest first. */
    public List<Component> receivedMessages() {
        return List.copyOf(receivedMessages);
    }

    public void giveExp(int amount) {
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }
}
