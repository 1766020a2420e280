// Stand-in for the rich-text editor library, which is not served here. The app only declares
// fields of this type and never uses them.
package com.onegravity.rteditor;

public class RTManager {
}
