package com.evsafen.ui.util;

/**
 * Handed along with callbacks and to initView; it carries nothing yet.
 */
public class JiePassObject {
}
