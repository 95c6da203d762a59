/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** A hit, such as a player's left-click on an entity. */
public final class EntityDamageByEntityEvent extends CancellableEvent {
    private final Entity damager;
    private final Entity damagee;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        this.damager = damager;
        this.damagee = damagee;
    }

    public Entity getDamager() {
        return damager;
    }

    public Entity getEntity() {
        return damagee;
    }
}
