/*
 * Empty class with no members.
 */
package com.av3715.player;

public class Platform {
}
