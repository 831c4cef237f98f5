package com.av3715.player.interfaces;

/**
 * Define interface for calling PlayerService methods
 */

public interface playerServiceInterface {
}
