package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.MRI;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

/**
 * File based IMRIMetaData with CompositeData values. This class holds additional
 * composite children, which contain the information of the composite data values.
 * This class is initialized from mrimetadata.xml
 */
public class CompositeFileMRIMetaData extends FileMRIMetaData {

    private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);

    public static final String VALUE_COMPOSITE_CLASS_NAME = CompositeData.class
            .getName().intern();

    /**
     * Array of IMRIMetaData that describes the fields existing in
     * compositeType.
     */
    private IMRIMetaData[] m_compositeChildren;

    @Override
    public IMRIMetaData[] getCompositeChildren() {
        return m_compositeChildren;
    }

    @Override
    public void initializeFromXml(Element elem) {
        super.initializeFromXml(elem);
        // Built before the try so the warning can name the attribute. Child paths become the
        // parent path plus the delimiter plus the child path: "HeapMemoryUsage" gives
        // "HeapMemoryUsage/used".
        String rootName = getMRI().getDataPath() + AttributeToolkit.DELIMITER;
        try {
            ObjectName mbean = getMRI().getObjectName();
            List<Element> compositeList = XmlToolkit.getChildElementsByTag(
                    elem, XML_COMPONENT_TAG);

            // Initialize composite children
            m_compositeChildren = new FileMRIMetaData[compositeList.size()];

            // Prepare internal structures for storing meta data for all
            // composite types that we are going to configure in the
            // MRIMetaData
            for (int i = 0, size = compositeList.size(); i < size; i++) {
                Element ce = compositeList.get(i);
                FileMRIMetaData info = new FileMRIMetaData();
                MRI ad = new MRI(getMRI().getType(), mbean, rootName
                        + XmlToolkit.getSetting(ce, ELEMENT_NAME_MRI_DATA_PATH, ""));
                info.setAttributeDescriptor(ad);
                // Children share the parent's update time rather than reading their own.
                info.setUpdateTime(getUpdateTime());
                info.setAttributeType(XmlToolkit.getSetting(ce, ELEMENT_NAME_TYPE, ""));
                info.setDisplayName(XmlToolkit.getSetting(ce, ELEMENT_NAME_DISPLAY_NAME, ""));
                info.setDescription(XmlToolkit.getSetting(ce, ELEMENT_NAME_DESCRIPTION, ""));
                info.setUnitString(XmlToolkit.getSetting(ce, ELEMENT_NAME_UNIT_STRING, ""));
                // Argument setup runs only when the parent MRI has an object name.
                if (mbean != null) {
                    info.initializeArgument(ad,ce);
                }
                // Each child is a FileMRIMetaData, which the cast in exportToXml relies on.
                m_compositeChildren[i] = info;
            }
        } catch (Exception e) {
            // Any failure is logged, not thrown. Children stored before the failure stay in the
            // array, and the slots left empty are dropped.
            LOGGER.log(Level.WARNING,
                    "Warning: Malformed descriptor in mrimetadata.xml, skipping meta data "
                            + rootName, e);
            // Skipping this attribute
            if (m_compositeChildren != null) {
                m_compositeChildren = Arrays.stream(m_compositeChildren)
                        .filter(Objects::nonNull).toArray(IMRIMetaData[]::new);
            }
        }
    }

    @Override
    public void exportToXml(Element parentNode) {
        super.exportToXml(parentNode);
        // Null means initializeFromXml never reached the allocation. After it does, the array is
        // non-null, though possibly empty.
        if (m_compositeChildren == null) {
            /* Simple type */
            return;
        }

        /* Complex type */
        for (IMRIMetaData element : m_compositeChildren) {
            FileMRIMetaData attrInfo = (FileMRIMetaData) element;
            Element elem = XmlToolkit.createElement(parentNode,
                    attrInfo.getComponentTag());

            String attributeName = getCompositeDataInfoChildName(attrInfo);
            if (attributeName != null) {
                XmlToolkit.setSetting(elem, ELEMENT_NAME_MRI_DATA_PATH, attributeName);
                XmlToolkit.setSetting(elem, ELEMENT_NAME_TYPE, attrInfo.getValueType());
                XmlToolkit.setSetting(elem, ELEMENT_NAME_DISPLAY_NAME, attrInfo.getDisplayName());
                XmlToolkit.setSetting(elem, ELEMENT_NAME_UNIT_STRING, attrInfo.getUnitString());
                XmlToolkit.setSetting(elem, ELEMENT_NAME_DESCRIPTION, attrInfo.getDescription());
            }
        }
    }

    /**
     * Returns the part of the data path after the last delimiter.
     */
    private String getCompositeDataInfoChildName(IMRIMetaData info) {
        String attributeName = info.getMRI().getDataPath();
        // Only the last segment is exported, since initializeFromXml prepends the parent path
        // again on reload. "HeapMemoryUsage/used" becomes "used", and a path without '/' is
        // returned whole.
        return attributeName.substring(attributeName.lastIndexOf(AttributeToolkit.DELIMITER)+1);
    }
}
