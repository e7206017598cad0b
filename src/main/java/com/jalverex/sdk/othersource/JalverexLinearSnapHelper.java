package com.jalverex.sdk.othersource;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Snaps the bot content list to the nearest cell.
 */
public class JalverexLinearSnapHelper extends LinearSnapHelper {
}
