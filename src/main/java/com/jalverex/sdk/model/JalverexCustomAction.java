package com.jalverex.sdk.model;

/**
 * A custom action exchanged with the agent. This SDK sends none, so it carries nothing yet.
 */
public class JalverexCustomAction {
}
