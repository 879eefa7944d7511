/*
 * Declares an empty class with no members, so it holds no state or behaviour.
 */
package com.jalrito.push.view;

public class DialogChangeBadEvaluate {
}
