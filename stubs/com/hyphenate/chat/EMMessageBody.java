// Replacement of the Hyphenate (Easemob) IM SDK 3.2: base of the message bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
