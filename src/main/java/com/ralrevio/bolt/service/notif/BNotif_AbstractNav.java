/*
 * Empty abstract BNotif subclass that adds no members and is visible only within this package.
 */
package com.ralrevio.bolt.service.notif;

abstract class BNotif_AbstractNav extends BNotif {
}
