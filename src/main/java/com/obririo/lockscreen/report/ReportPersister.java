/*
 * Stores error reports as XML files in one directory and reads them back. The directory is chosen
 * once, through StorageUtils, when the persister is built and kept as an absolute path. saveToFile
 * writes a report's field map as child elements of a report root, loadFromFile turns such a file
 * back into a ReportData, and getReportFiles lists the saved files by their extension. The
 * deleteFile overloads remove a report once it is no longer needed.
 */
package com.obririo.lockscreen.report;

import android.content.Context;
import android.text.format.Time;
import android.util.Xml;

import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public final class ReportPersister {
    private static final String LOG_TAG = ReportPersister.class.getSimpleName();

    /**
     * Absolute path of the report directory, fixed at construction; every file name this class
     * builds or lists is resolved against it.
     */
    private final String mBaseSavePath;

    public ReportPersister(Context context) {
        // The application context is used so that no Activity context is needed to resolve the
        // directory.
        mBaseSavePath = getReportDirectory(context.getApplicationContext());
    }

    private String getReportDirectory(Context appContext) {
        File dir = StorageUtils.getReportPath(appContext);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }

    /**
     * Creates the directory again if it has gone missing since construction, and returns null when
     * it still does not exist afterwards.
     */
    private File getReportFileHandle(String filename) {
        File dir = new File(mBaseSavePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.exists() ? new File(dir, filename) : null;
    }

    /**
     * The name is resolved against the report directory, so a bare file name such as one built by
     * saveToFile is expected.
     */
    public void deleteFile(String filename) {
        File toDelete = new File(mBaseSavePath, filename);
        if (!toDelete.delete()) {
            DebugLog.w(LOG_TAG, "Delete report failed. " + filename);
        }
    }

    /**
     * Logs whether the file was missing, failed to delete or was deleted, and never throws on a
     * missing file.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (!file.delete()) {
                DebugLog.w(LOG_TAG, "delete failed : " + file.getAbsolutePath());
            } else {
                DebugLog.w(LOG_TAG, "Delete: " + file.getAbsolutePath());
            }
        } else {
            DebugLog.w(LOG_TAG, "Not found " + file.getAbsolutePath());
        }
    }

    /**
     * Returns the absolute path of the written file, or null when the directory or the write
     * fails.
     */
    public String saveToFile(ReportData reportData) {
        String ret = null; // NULL means failure.

        String reportId = reportData.getReportId();
        Time time = new Time();
        // The report id is read as seconds since the epoch and multiplied by 1000 into
        // milliseconds, so an id of "1000" sets the time to 1,000,000 ms.
        time.set(Long.parseLong(reportId) * 1000);
        // The file name is that time in the Time object's time zone as year-month-day, a T, then
        // hours, minutes and seconds with no separators, followed by the report extension.
        String filename = time.format("%Y-%m-%dT%H%M%S") + GlobalConstants.getErrorReportExt();

        File reportFile = getReportFileHandle(filename);
        if (reportFile != null) {
            boolean isOkay = false;
            Map<String, String> content = reportData.getContent();

            FileOutputStream outStream = null;

            try {
                outStream = new FileOutputStream(reportFile);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(outStream, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "report");

                // Each key becomes an element name under report, so keys must be usable as XML tag
                // names. Map order decides element order.
                for (String field : content.keySet()) {
                    String value = content.get(field);
                    // A null value is written as an empty element, so loading it back gives an
                    // empty string, not null.
                    if (null == value) {
                        value = "";
                    }

                    serializer.startTag("", field);
                    serializer.text(value);
                    serializer.endTag("", field);
                }

                serializer.endTag("", "report");
                serializer.endDocument();

                outStream.flush();
                // Success is set only after every element is written and the stream is flushed;
                // any exception leaves it false and the method returns null.
                isOkay = true;
            } catch (FileNotFoundException e) {
                DebugLog.e(LOG_TAG, "Cannot open {" + filename + "} for writing.", e);
            } catch (IOException e) {
                DebugLog.e(LOG_TAG, "Write to xml failed: " + e.getMessage(), e);
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        DebugLog.w(LOG_TAG, "Close FileOutputStream failed.", e);
                    }
                }
            }

            ret = isOkay ? reportFile.getAbsolutePath() : null;
        }

        return ret;
    }

    /**
     * Returns null when the file cannot be opened or parsed, when the root is not a report
     * element, or when the root has no children.
     */
    public ReportData loadFromFile(File file) {
        ReportData ret = null;
        Map<String, String> content = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        FileInputStream stream = null;
        Document doc;
        Element root;
        try {
            stream = new FileInputStream(file);
            doc = dbf.newDocumentBuilder().parse(stream);
            root = doc.getDocumentElement();
            if (root.getNodeName().equals("report") && root.hasChildNodes()) {
                NodeList report = root.getChildNodes();

                if (report != null) {
                    // Every child element's tag name maps to its text content; a repeated tag
                    // keeps only the last value.
                    content = new HashMap<String, String>(report.getLength());
                    for (int i = 0; i < report.getLength(); i++) {
                        Element item = (Element) report.item(i);

                        content.put(item.getTagName(), item.getTextContent());
                    }
                }
            }

            if (content != null) {
                // The id comes from the field named after ReportFields.REPORT_ID, so a file saved
                // without that key yields a report with a null id.
                String reportId = content.get(ReportFields.REPORT_ID.name());
                ret = new ReportData(reportId, content);
            }

        } catch (FileNotFoundException e) {
            DebugLog.e(LOG_TAG, "Cannot find file: " + file.getAbsolutePath(), e);
        } catch (ParserConfigurationException e) {
            DebugLog.e(LOG_TAG, "Parser exception: " + e.getMessage(), e);
        } catch (SAXException e) {
            DebugLog.e(LOG_TAG, "SAXException: " + e.getMessage(), e);
        } catch (IOException e) {
            DebugLog.e(LOG_TAG, "IOException: " + e.getMessage(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DebugLog.w(LOG_TAG, "Close FileInputStream failed: " + e.getMessage(), e);
                }
            }
        }

        return ret;
    }

    /**
     * Returns only files whose names end with the error-report extension, in no guaranteed order.
     */
    public File[] getReportFiles() {
        File dir = new File(mBaseSavePath);

        FilenameFilter errorReportsFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(GlobalConstants.getErrorReportExt());
            }
        };
        File[] result = dir.listFiles(errorReportsFilter);
        // listFiles gives null when the directory is missing or cannot be read; an empty array
        // lets callers loop without a null check.
        if (result == null) {
            result = new File[0];
        }

        return result;
    }

}
