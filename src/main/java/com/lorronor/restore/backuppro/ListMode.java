package com.lorronor.restore.backuppro;

/**
 * The two list kinds, installed and archived.
 */
public enum ListMode {
    INSTALL, ARCHIVED
}
