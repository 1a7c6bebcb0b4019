// Part of the phone's stand-in: Robolectric's own shadow of BasicTagTechnology makes connect() only
// set a flag, so a tag is never reached. This shadow with no methods, named in
// robolectric.properties, takes its place and lets Android's own connect() reach the tag's INfcTag.
package nfc.stubs;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {
}
