/*
 * Renders a 64-bit MSR value for one CPU as an HTML strip of bit cells and decodes single fields
 * from it. The high and low 32-bit words of the chosen cpuId are joined into a 64-character binary
 * string with bit 63 first, so bit n sits at index 63 - n. buildGridBar first builds one label div
 * per bit across all fields, then walks the same fields again, emitting one cell per bit that
 * consumes those labels in step. getSelectedValueMap and getFieldValue slice a field's bits and
 * read them as an unsigned number, so fields reaching bit 63 keep their full value. The alert and
 * conflict helpers build standalone HTML badge spans.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.DynamicArborField;
import com.rentalor.arbor.domain.MSRRegister;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArborMsrTool extends ArborBaseTool {

	static Log log = LogFactory.getLog(ArborMsrTool.class);

	public ArborMsrTool() {
		super(null);
	}

	public String buildGridBar(ArborRegister register, MSRRegister msrRegister, int cpuId) {

		try {

			// Only the first field map is drawn, expanded by the inherited generateDynamicFields
			// into entries carrying start, stop and optional labels.
			List<ArborField> fields = register.getFieldMaps().get(0).getReversedFields();
			List<DynamicArborField> dynamicFields = this.generateDynamicFields(fields, null);

			List<String> fieldNumbers = new ArrayList<String>();

			// Each field spanning stop..start adds stop - start + 1 label entries; a field whose
			// stop is not above its start adds one, matching its single border cell below.
			for (DynamicArborField field : dynamicFields) {
				if (field.getStop().intValue() > field.getStart().intValue()) {
					// start!=stop
					if (!Validator.isNullOrEmpty(field.getLabelStop())) {
						// stop field has a label defined
						fieldNumbers.add("<div></div>");
					} else {
						// stop display original number
						fieldNumbers.add("<div class='registerNumberLabel'>".concat(field.getStop().toString()).concat("</div>"));
					}

					int width = (field.getStop().intValue() - field.getStart().intValue()) - 1;
					// level of registerNumbers
					for (int i = 0; i < width; i++) {
						fieldNumbers.add("<div></div>");
					}
					if (!Validator.isNullOrEmpty(field.getLabelStart())) {
						fieldNumbers.add("<div class='registerNumberLabel'>".concat(field.getLabelStart()).concat("</div>"));
					} else {
						fieldNumbers.add("<div class='registerNumberLabel'>".concat(field.getStart().toString()).concat("</div>"));
					}
				} else {
					fieldNumbers.add("<div class='registerNumberLabel'>".concat(field.getStop().toString()).concat("</div>"));
				}
			}

			StringBuilder sb = new StringBuilder();

			String completeData;
			// Without a register every bit shows as a space, and the 64-character string matches
			// the length of a loaded value.
			if (msrRegister == null) {
				// no register loaded: show blank bits
				completeData = "0000000000000000000000000000000000000000000000000000000000000000";
				completeData = completeData.replace('0', ' ');
			} else {
				// 64 bits: high 32 bits followed by low 32 bits
				Long highData = msrRegister.getDataHigh(cpuId);
				// Both words are read for the given cpuId and padded to 32 characters each; high
				// comes first, so low bit 0 ends up at index 63.
				Long lowData = msrRegister.getDataLow(cpuId);
				String highDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(highData), 32);
				String lowDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(lowData),
				        32);

				completeData = highDStr + lowDStr;
			}

			int index = 0;

			for (DynamicArborField field : dynamicFields) {

				// Slices bits stop down to start, most significant first; stop 63, start 32 gives
				// substring(0, 32), exactly the high word.
				String binString = completeData.substring(63 - field.getStop().intValue(), 63 - field.getStart().intValue() + 1);

				// Every bit but the last gets a plain cell here; the last bit, at the start
				// position, gets the bordered cell after this loop.
				int width = field.getStop().intValue() - field.getStart().intValue();
				int bitCounter = 0;
				for (int i = 0; i < width; i++) {

					if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
						bitCounter = 0;
						sb.append("<div class='bits reserved'>");
					} else {

						bitCounter = bitCounter + 1;

						// 'right' counts nibbles from the field's low end and anything else from
						// its high end, so for a 6-bit field 'right' places the divider after the
						// second cell and 'left' after the fourth.
						if (field.getOriginalField().getNibbleBoundaries().equalsIgnoreCase("right")) {
							int remainingBits = width - bitCounter + 1;

							if (remainingBits % 4 == 0 && bitCounter > 0) {
								sb.append("<div class='bits' style='border-right: 1px solid lightgray; width: 12px;'>");
							} else {
								sb.append("<div class='bits'>");
							}

						} else {

							// left
							if (bitCounter % 4 == 0 && bitCounter > 0) {
								sb.append("<div class='bits' style='border-right: 1px solid lightgray; width: 12px;'>");
							} else {

								sb.append("<div class='bits'>");
							}
						}
					}

					// index advances once per bit over all fields, keeping each cell paired with
					// the label built for that bit in the first pass.
					sb.append(fieldNumbers.get(index)).append("<span>").append(binString.charAt(i)).append("</span> </div>");

					// bits in field
					index++;
				}
				if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
					sb.append("<div class='border reserved bits'>").append(fieldNumbers.get(index)).append("<span>")
					        .append(binString.charAt(binString.length() - 1)).append("</span> </div>");
				} else {
					// one step more for the end of the field
					sb.append("<div class='border bits'>").append(fieldNumbers.get(index)).append("<span>")
					        .append(binString.charAt(binString.length() - 1)).append("</span> </div>");
				}

				// last number starts a new field;
				index++;
			}

			return sb.toString();

		} catch (Exception ex) {
			// Any exception, such as a slice out of range, is printed and the method returns null.
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Collects the field's values that match, keyed by id; plain values must equal the field
	 * value, 'valuebit' values need a shared set bit (field 6 selects valuebit 2, not 1). No
	 * register gives an empty map.
	 */
	public Map<String, ArborValue> getSelectedValueMap(ArborRegister register, ArborField field, MSRRegister msrRegister, int cpuId) {

		HashMap<String, ArborValue> valueMap = new HashMap<String, ArborValue>();

		if (msrRegister == null) {
			// no other data can be added
		} else {

			Long value = null;
			Long highData = msrRegister.getDataHigh(cpuId);
			Long lowData = msrRegister.getDataLow(cpuId);
			String highDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(highData), 32);
			String lowDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(lowData), 32);

			String completeData = highDStr + lowDStr;
			StringBuilder fieldData = new StringBuilder();

			for (int i = 63 - field.getStop().intValue(); i < 63 - field.getStart().intValue() + 1; i++) {
				fieldData.append(completeData.charAt(i));
			}

			// An unsigned parse lets a slice of all 64 bits with bit 63 set come back as a
			// negative long instead of failing, as the signed parse would.
			value = Long.parseUnsignedLong(fieldData.toString(), 2); // base 2

			for (ArborValue arborValue : field.getValues()) {

				if (!"valuebit".equalsIgnoreCase(arborValue.getType())) {

					if (value.equals(arborValue.getValue())) {
						valueMap.put(arborValue.getId(), arborValue);
					}
				} else {
					// bit comparison
					Long test = value & arborValue.getValue();
					if (test > 0) {
						valueMap.put(arborValue.getId(), arborValue);
					}
				}
			}
		}
		return valueMap;

	}

	// TODO: re-use first part of getSelectedValueMap
	public String getFieldValue(ArborRegister register, ArborField field, MSRRegister msrRegister, int cpuId) {

		// Returns null with no register; otherwise the field is read exactly as in
		// getSelectedValueMap.
		if (msrRegister == null) {
			return null;

		} else {

			Long value = null;
			Long highData = msrRegister.getDataHigh(cpuId);
			Long lowData = msrRegister.getDataLow(cpuId);
			String highDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(highData), 32);
			String lowDStr = StringUtils.getRight("00000000000000000000000000000000" + Long.toBinaryString(lowData), 32);

			String completeData = highDStr + lowDStr;
			StringBuilder fieldData = new StringBuilder();

			for (int i = 63 - field.getStop().intValue(); i < 63 - field.getStart().intValue() + 1; i++) {
				fieldData.append(completeData.charAt(i));
			}

			value = Long.parseUnsignedLong(fieldData.toString(), 2); // base 2
			String sValue = null;
			try {
				// Unsigned text keeps a 64-bit field with bit 63 set positive, e.g. all ones
				// prints 18446744073709551615 rather than -1.
				sValue = Long.toUnsignedString(value);
			} catch (Throwable t) {
				log.debug(t);
			}

			return sValue;
		}
	}

	/**
	 * A zero count leaves the number out, so the badge reads only "! ".
	 */
	public String getDisplayAlert(ArborCheckResult.ErrorSeverity e, int errorCount) {
		String ec = "";
		if (errorCount != 0) {
			ec = String.valueOf(errorCount);
		}

		StringBuilder error = new StringBuilder("<span class=\"Messages msr ");
		error.append(e).append("\"> ").append(ec).append("! ").append("</span>");
		return error.toString();
	}

	public String getDisplayConflict(ArborCheckResult.ErrorSeverity e, List<String> decodeFiles, String conflict) {

		// Only single quotes appear inside, because the whole div is placed in a double-quoted
		// data-qtip attribute.
		StringBuilder qtip = new StringBuilder("<div style='width:290px !important;word-wrap: break-word;'>");
		qtip.append(conflict);

		for (String string : decodeFiles) {
			qtip.append(string).append("<br/><br/>");
		}
		qtip.append("</div>");

		StringBuilder error = new StringBuilder("<span class=\"Messages detail ");
		error.append(e).append("\" data-qtip=\"").append(qtip.toString()).append("\"> ").append("! ").append("</span>");

		return error.toString();

	}

}
