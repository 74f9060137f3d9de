/*
 * Resolves a single prefix/URI pair in both directions, plus the reserved "xml" prefix, for XPath
 * expressions that need one namespace.
 */
package com.dalroza.connectors.transformation.engine.utils;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds one prefix to one namespace URI for XPath evaluation.
 */
class SingleNamespaceContext implements NamespaceContext {
    private final String prefix;
    private final String namespaceURI;

    SingleNamespaceContext(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (this.prefix.equals(prefix)) {
            return namespaceURI;
        }
        // Any other prefix resolves to XMLConstants.NULL_NS_URI rather than null, as the
        // NamespaceContext contract asks for unbound prefixes; "xml" always maps to the XML
        // namespace URI.
        return XMLConstants.XML_NS_PREFIX.equals(prefix) ? XMLConstants.XML_NS_URI : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // An unknown URI gives null, meaning no prefix is bound to it.
        return this.namespaceURI.equals(namespaceURI) ? prefix : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return this.namespaceURI.equals(namespaceURI) ? Collections.singletonList(prefix).iterator() : Collections.emptyIterator();
    }
}
