package com.lorronor.restore.backuppro;

/**
 * The two list kinds, installed and archived. The trailing comma is legal Java.
 */
public enum ListMode {
    INSTALL,ARCHIVED,
}
