// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class XmlUtil {
    private XmlUtil() {
    }

    public static void documentToOutputStream(Document document, OutputStream outputStream) {
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setTrimText(false);
            XMLWriter writer = new XMLWriter(outputStream, format);
            writer.write(document);
            writer.flush();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
