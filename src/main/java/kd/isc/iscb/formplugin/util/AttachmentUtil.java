/*
 * Reads the text of files uploaded to an attachment panel. getAttachmentContent walks the panel's
 * attachment entries, and for each temporary upload parseFileTextContent pulls its bytes from the
 * temp file cache and hands them to the FileTextParser chosen by the extension that getType
 * extracts.
 */
package kd.isc.iscb.formplugin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.FileTextParser;
import kd.isc.iscb.util.script.misc.HttpDownloadFile;

public class AttachmentUtil {

	/**
	 * Get the attachment content
	 */
	public static String getAttachmentContent(AbstractFormPlugin formPlugin, String attachmentPanelKey) {
		AttachmentPanel field = (AttachmentPanel) formPlugin.getControl(attachmentPanelKey);
		List<Map<String, Object>> attachmentList = field.getAttachmentData();
		// An empty panel returns null, while a panel holding only non-temporary attachments
		// returns an empty string.
		if (attachmentList.isEmpty()) {
			return null;
		}

		StringBuilder content = new StringBuilder();
		for (Map<String, Object> attachment : attachmentList) {
			String url = (String) attachment.get("url");
			String name = (String) attachment.get("name");
			// Only temporary attachments are read, since their url is a key in the temp file
			// cache; each file's text is followed by a newline.
			if (AttachmentServiceHelper.isTempAttachment(Collections.singletonMap("url", url))) {
				content.append(parseFileTextContent(url, name));
				content.append('\n');
			}
		}
		return content.toString();
	}

	public static String parseFileTextContent(String url, String name) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream in = cache.getInputStream(url);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// I/O failures while copying are rethrown as unchecked exceptions.
			HttpDownloadFile.copyStream(in, bos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		byte[] bytes = bos.toByteArray();
		String type = getType(name);
		return FileTextParser.getInstance(type).parse(bytes);
	}

	public static String getType(String fileName) {
		// The text after the last dot selects the parser: "a.b.pdf" gives "pdf", a name without a
		// dot is read as "txt", and "readme." gives an empty string.
		int i = fileName.lastIndexOf('.');
		if (i < 0) {
			return "txt";
		}
		return fileName.substring(i + 1);
	}

}
