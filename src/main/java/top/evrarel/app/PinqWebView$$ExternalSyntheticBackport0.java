package top.evrarel.app;

/**
 * Empty holder class with no members.
 */
public final class PinqWebView$$ExternalSyntheticBackport0 {}
