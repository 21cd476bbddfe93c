/*
 * Defines one connector operation: it takes the module properties and input streams, returns an
 * XML result document, and signals failure with Microsoft365Exception.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.io.InputStream;

import org.dom4j.Document;

public interface Microsoft365Action {

    Document perform(ModulePropertyHandler propertyHandler, InputStream[] inputStreams) throws Microsoft365Exception;

}
