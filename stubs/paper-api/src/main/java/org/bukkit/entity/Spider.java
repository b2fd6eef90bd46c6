// Stand-in for the Paper API: a spider.
package org.bukkit.entity;

public interface Spider extends Monster {
}
