/*
 * Compares two XML files as DOM trees so that formatting does not count as a change. isHandled
 * picks entries by extension, and diff parses both files, strips whitespace-only text nodes, then
 * compares the trees with isEqualNode. When the trees differ and a report is set, the line diff of
 * the raw files is appended to it.
 */
package com.oracle.cie.common.dao.tree;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.FileDiff;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Compares XML files as trees: comments and whitespace-only text are ignored, and so is the
 * order of attributes.
 */
public class TreeDiffHandler implements JarDiff.DiffHandler
{
    private String[]   _extensions;

    private DiffReport _report;

    /**
     * @param extensions The extensions of the entries compared as XML.
     * @param report The report differences are added to, may be null.
     */
    public TreeDiffHandler(String[] extensions, DiffReport report) {
        _extensions = extensions;
        _report     = report;
    }

    @Override
    public boolean isHandled(File jar, String entry) {
        // The dot is part of the match, so with extension "xml" the entry "a/b.xml" is handled and
        // "a/bxml" is not; the jar argument is not used.
        for (String extension : _extensions) {
            if (entry.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws Exception when either file is not well-formed XML
     */
    @Override
    public boolean diff(String entry, File base, File patch) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        // Coalescing merges CDATA sections into their neighbouring text, so <![CDATA[x]]> and x
        // parse to the same text node and compare equal.
        factory.setCoalescing(true);
        // No external DTD is fetched.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document baseDocument  = builder.parse(base);
        Document patchDocument = builder.parse(patch);
        // isEqualNode compares child lists, indentation text nodes included, so without this pass
        // a reformatted file would count as different.
        removeWhitespace(baseDocument);
        removeWhitespace(patchDocument);
        boolean isDifferent = !baseDocument.isEqualNode(patchDocument);
        if (isDifferent && _report != null) {
            // The report shows the line diff of the raw files, not of the trees, so it may also
            // list whitespace or comment lines that did not cause the difference.
            _report.addDiff(entry, FileDiff.diff(base, patch, _report.getShowBinaryDiff()), null);
        }
        return isDifferent;
    }

    @Override
    public void setDiffReport(DiffReport report) {
        _report = report;
    }

    private static void removeWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read before any removal, because a removed node no longer links
            // to its old sibling.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            }
            else {
                removeWhitespace(child);
            }
            child = next;
        }
    }
}
