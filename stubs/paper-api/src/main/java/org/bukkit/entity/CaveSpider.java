// Stand-in for the Paper API: a cave spider.
package org.bukkit.entity;

public interface CaveSpider extends Spider {
}
