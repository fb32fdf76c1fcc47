/*
 * Pins Android resource ids from a previous build so they keep their numeric values. The task
 * action first reads the old R.txt symbol files into a map from descriptor to id. It then walks
 * the merged resource folder to collect every resource that still exists, and every id declared
 * inline with "@+id/". Finally it writes an XML resources file into the merged values folder. That
 * file gets a public entry for each surviving resource that had an old id, redeclares leftover old
 * ids, and fills holes in each type's id range with stub entries. IdDescriptor is the key shared
 * by all these maps.
 */
package com.talnolio.jrebel.android.gradle

import groovy.transform.PackageScope

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class JrebelPinResidsTask extends DefaultTask {
	public static final String JREBEL_PUB_FILE = "com_talnolio_jrebel_android_public.xml"
	public static final String IMPLICIT_ID_MARKER = "@+id/"
	public static final int IMPLICIT_ID_MARKER_LENGTH = IMPLICIT_ID_MARKER.length()

	@InputDirectory
	File mergedResFolder

	File previousSymbolDir

	@OutputFile
	File getJrebelPublicFile() {
		def valuesDir = new File(mergedResFolder, "values")
		valuesDir.mkdirs()
		return new File(valuesDir, JREBEL_PUB_FILE)
	}

	@TaskAction
	void perform() {
		// Without old symbols there is nothing to pin, so the task returns without writing a file.
		if (!previousSymbolDir?.exists())
			return
		File pubFile = jrebelPublicFile
		if (pubFile.exists()) {
			pubFile.delete()
		}
		def symbolResIds = new HashMap<IdDescriptor, Integer>()
		def foundResources = new HashSet<IdDescriptor>()
		def implicitIds = new HashMap<IdDescriptor, IdDescriptor>()
		// Symbol lines have the shape "int <type> <name> <value>". Styleable arrays and lines of
		// any other shape are ignored.
		previousSymbolDir.eachFileRecurse { rFile ->
			if (rFile.name.endsWith(".txt")) {
				rFile.text.eachLine { line ->
					String[] parts = line.split(" ")
					if (parts.length == 4) {
						if (parts[0] == "int" && parts[1] != "styleable") {
							String valueString = parts[3]
							int value = 0
							int base = 10
							try {
								if (valueString.startsWith("0x")) {
									valueString = valueString.substring(2)
									base = 16
								}
								// For example, "0x7f040002" is parsed in base 16 to 2130968578. A
								// value that fails to parse stays 0 and is dropped just below.
								value = Integer.parseInt(valueString, base)
							} catch (NumberFormatException ignored) {
								logger.warn("Invalid resId format '{}' in R.txt for resource {}/{}", valueString, parts[1], parts[2])
							}
							if (value != 0) {
								symbolResIds.put(new IdDescriptor(parts[1], parts[2]), value)
							}
						}
					}
				}
			}
		}

		mergedResFolder.eachFileRecurse { resFile ->
			if (resFile.directory || JREBEL_PUB_FILE.equals(resFile.name)) {
				return
			}
			File folder = resFile.parentFile
			SAXParserFactory parserFactory = SAXParserFactory.newInstance()
			// External entities are turned off, so parsing resource XML never loads outside files.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
			SAXParser parser = parserFactory.newSAXParser()
			if (folder.name.startsWith("values")) {
				if (resFile.name.endsWith(".xml")) {
					parser.parse(resFile, new DefaultHandler() {
						public void startElement(final String uri, final String localName, final String qName,
						                         final Attributes attributes) throws SAXException {
							String name = attributes.getValue("name")
							// Unnamed elements and platform attributes are not the app's own
							// resources.
							if (!name || name.startsWith("android:")) {
								return
							}
							String type = attributes.getValue("type")
							if (!type) {
								type = qName
							}
							if (type in ["item", "declare-styleable"]) {
								return
							}

							// Flag and enum names are recorded only when dotted, and then as ids.
							if (type in ["flag", "enum"]) {
								if (!name.contains(".")) {
									return
								}
								type = "id"
							}

							IdDescriptor resId = new IdDescriptor(type, name)
							foundResources.add(resId)
						}
					})
				}
			} else {
				// For example, "drawable-hdpi/icon.9.png" gives type "drawable" and name "icon".
				String type = folder.name.split("-").first()
				String name = resFile.name
				int dotPos = name.indexOf('.')
				if (dotPos != -1) {
					name = name.substring(0, dotPos)
				}
				foundResources.add(new IdDescriptor(type, name))

				if (resFile.name.endsWith(".xml")) {

					parser.parse(resFile, new DefaultHandler() {

						@Override
						void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
							for (int i = 0; i < attributes.getLength(); ++i) {
								String value = attributes.getValue(i)
								// Inline ids are stored keyed by descriptor, so the later lookup
								// can recover a name's original dotted spelling.
								if (value.startsWith(IMPLICIT_ID_MARKER)) {
									IdDescriptor implicitId = new IdDescriptor("id", value.substring(IMPLICIT_ID_MARKER_LENGTH))
									implicitIds.put(implicitId, implicitId)
								} else if (value == null) {
									println "value for ${attributes.getQName(i)} is null, wat?"
								}

							}
						}

					})

				}
			}
		}
		pubFile.withPrintWriter { out ->

			out.println('<?xml version="1.0" encoding="utf-8"?>')
			out.println('<resources>')
			// For each type, gapMap holds the largest low 16-bit id, the count of ids and the high
			// 16-bit prefix. foundIds holds the low parts already taken.
			def gapMap = new HashMap<String, Map<String, Integer>>()
			def gapSchema = new HashMap<String, Integer>()
			def foundIds = new HashMap<String, Set>()
			gapSchema['max'] = 0
			gapSchema['num'] = 0
			gapSchema['prefix'] = 0
			foundResources.each { key ->
				Integer value = symbolResIds.remove(key)
				if (value) {
					out.println(String.format('  <public type="%s" name="%s" id="0x%08x" />', key.type, key.name, value))
					if (!gapMap[key.type]) {
						gapMap[key.type] = new LinkedHashMap(gapSchema)
						gapMap[key.type]['prefix'] = value & 0xffff0000L
					}
					if (!foundIds[key.type]) {
						foundIds[key.type] = new HashSet<Integer>()
					}
					int max = Math.max(gapMap[key.type]['max'], value & 0xffff)
					gapMap[key.type]['max'] = max
					gapMap[key.type]['num']++
					foundIds[key.type].add(value & 0xffff)

				}
			}

			// Only leftover ids are kept. Each one is redeclared with an item so its public entry
			// has a resource to bind to. Leftovers of other types are dropped.
			symbolResIds.each { key, value ->
				if (key.type == "id") {
					// Groovy's get with a default returns the inline-id descriptor, which carries
					// the original name, or else the key itself, adding it to implicitIds when
					// absent.
					key = implicitIds.get(key, key)
					// Stubs from an earlier run are not carried over, because the gap pass
					// regenerates them.
					if (key._name.startsWith("__jr_gap_stub")) {
						return
					}
					if (!gapMap[key.type]) {
						gapMap[key.type] = new LinkedHashMap(gapSchema)
						gapMap[key.type]['prefix'] = value & 0xffff0000L
					}
					if (!foundIds[key.type]) {
						foundIds[key.type] = new HashSet<Integer>()
					}
					int max = Math.max(gapMap[key.type]['max'], value & 0xffff)
					gapMap[key.type]['max'] = max
					gapMap[key.type]['num']++
					foundIds[key.type].add(value & 0xffff)
					out.println(String.format('  <item type="id" name="'+key.name+'" />'))
					out.println(String.format('  <public type="%s" name="%s" id="0x%08x" />', key.type, key.name, value))
				}
			}

			// fill the holes in each type's id range with stub resources so the pinned ids keep their values
			Integer gapCounter = 0
			gapMap.each {key, value ->
				if (value['max'] != value['num'] - 1) {
					(0..value['max']).each {id ->
						if (!foundIds[key].contains(id)) {
							// gapCounter runs across all types, so stub names never collide.
							out.println(String.format('  <item type="%s" name="__jr_gap_stub_%d__">@null</item>', key, gapCounter))
							out.println(String.format('  <public type="%s" name="__jr_gap_stub_%d__" id="0x%08x" />', key, gapCounter, id | value['prefix']))
							gapCounter++
						}
					}
				}


			}
			out.println('</resources>')
		}

	}

	/**
	 * Equality and hashing use _name, which has dots replaced by underscores. So "Theme.App" and
	 * "Theme_App" of the same type are one key, while toString and the written entries keep the
	 * original name.
	 */
	@PackageScope
	static class IdDescriptor {
		private final String type
		private final String name
		private final String _name

		IdDescriptor(String type, String name) {
			this.type = type
			this.name = name
			this._name = name.replace('.','_')
		}

		@Override
		boolean equals(Object o) {
			if (this.is(o)) return true
			if (getClass() != o.getClass()) return false

			IdDescriptor that = (IdDescriptor) o

			if (_name != that._name) return false
			if (type != that.type) return false

			return true
		}

		int hashCode() {
			int result
			result = type.hashCode()
			result = 31 * result + _name.hashCode()
			return result
		}

		String toString() {
			return '@' + type + "/" + name
		}
	}
}
