// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the SDK's checked exception.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
}
