package com.anythink.core.api;

/**
 * Stand-in for the TopOn ad SDK's information on a shown ad; the project reads none of it.
 */
public class ATAdInfo {
}
