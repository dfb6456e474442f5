/*
 * Stand-in for the test host's charset names: Android's runtime takes "UTF_8" for UTF-8 (RssReader
 * hands that name to the XML parser), the JDK running the tests knows only "UTF-8" and "UTF8". This
 * provider adds the alias; src/test/resources/META-INF/services registers it for the test run, and
 * Charset.forName finds it through the system class loader, inside the Robolectric sandbox too.
 */
package standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class CharsetAliases extends CharsetProvider {

    @Override
    public Charset charsetForName(String name) {
        return name.equalsIgnoreCase("UTF_8") ? StandardCharsets.UTF_8 : null;
    }

    @Override
    public Iterator<Charset> charsets() {
        // Lists nothing: availableCharsets never shows this alias.
        return Collections.emptyIterator();
    }
}
