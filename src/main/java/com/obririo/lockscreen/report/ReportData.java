/*
 * Holds one report as a map from ReportFields names to string values and writes it out as XML. The
 * first constructor starts a new report: it makes an id from the current time in seconds, creates
 * a key for every field in the given layout, then sets type and id. The second constructor
 * rebuilds a report from a saved map and id. ReportDataFactory decides which fields to fill by
 * whether the key is present, not by its value.
 */
package com.obririo.lockscreen.report;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class ReportData {
    /* package */static final String emptySlot = new String();

    private final Map<String, String> mContent;
    private final String mReportId;

    public ReportData(String type, ReportFields[] defaultType) {
        // The id is whole seconds since the epoch; for example 12345678 ms gives "12345". Two
        // reports made within the same second get the same id.
        mReportId = Long.toString(System.currentTimeMillis() / 1000L);
        mContent = new HashMap<String, String>(defaultType.length);

        for (ReportFields key : defaultType) {
            mContent.put(key.name(), emptySlot);
        }

        put(ReportFields.REPORT_TYPE, type);
        put(ReportFields.REPORT_ID, mReportId);
    }

    public ReportData(String reportId, Map<String, String> content) {
        mReportId = reportId;
        mContent = new HashMap<String, String>(content.size());

        // Copies the entries into a new map, so later changes to content do not reach this report.
        // REPORT_ID is then overwritten with the given id.
        for (String key : content.keySet()) {
            mContent.put(key, content.get(key));
        }
        put(ReportFields.REPORT_ID, mReportId);
    }

    /**
     * Returns the previous value. Putting a key the layout did not include adds it, after which
     * hasField reports true for it.
     */
    public String put(ReportFields key, String value) {
        return mContent.put(key.name(), value);
    }

    public String get(ReportFields key) {
        return mContent.get(key.name());
    }

    /**
     * Returns the live map, not a copy, so changes to it change the report.
     */
    public Map<String, String> getContent() {
        return mContent;
    }

    public String getReportId() {
        return mReportId;
    }

    public boolean hasField(ReportFields f) {
        return mContent.containsKey(f.name());
    }

    public String toXmlString() throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "report");
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        // Elements come out in HashMap iteration order, not layout order. Field names become the
        // tag names, and a null value becomes an empty element.
        for (String field : mContent.keySet()) {
            String value = mContent.get(field);
            if (value == null) {
                value = "";
            }

            serializer.startTag("", field);
            serializer.text(value);
            serializer.endTag("", field);
        }
        serializer.endTag("", "report");
        serializer.endDocument();

        return writer.toString();
    }
}
