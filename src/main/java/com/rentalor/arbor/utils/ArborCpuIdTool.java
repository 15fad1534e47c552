/*
 * Renders a 32-bit CPUID register value as an HTML strip of bit cells and decodes single fields
 * out of it. A field is addressed by its stop (high) and start (low) bit positions, and the
 * register data is turned into a 32-character binary string with bit 31 first, so bit n sits at
 * index 31 - n. buildGridBar pairs that string with a per-bit list of label divs.
 * getSelectedValueMap and getFieldValue parse one field's bits into a number. The alert and
 * conflict helpers build standalone HTML badge spans and share no state with the rest.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.CpuIdRegister;
import com.rentalor.arbor.domain.DynamicArborField;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArborCpuIdTool extends ArborBaseTool {

	static Log log = LogFactory.getLog(ArborCpuIdTool.class);

	public ArborCpuIdTool() {
		super(null);
	}

	public String buildGridBar(ArborRegister register,
			CpuIdRegister cpuRegister, int cpuId) {

		try {

			List<ArborField> fields = register.getFieldMaps().get(0)
					.getReversedFields();
			List<DynamicArborField> dynamicFields = this.generateDynamicFields(
					fields, null);

			List<String> fieldNumbers = new ArrayList<String>();

			// The first pass makes one label div per bit, in the order the second pass reads them:
			// a field from stop 7 down to start 4 gives the stop label, two empty divs, then the
			// start label.
			for (DynamicArborField field : dynamicFields) {
				if (field.getStop().intValue() > field.getStart().intValue()) {
					// start!=stop
					if (!Validator.isNullOrEmpty(field.getLabelStop())) {
						// stop field has a label defined
						fieldNumbers.add("<div></div>");
					} else {
						// stop display original number
						fieldNumbers.add("<div class='registerNumberLabel'>"
								.concat(field.getStop().toString()).concat(
										"</div>"));
					}

					int width = (field.getStop().intValue() - field.getStart()
							.intValue()) - 1;
					// level of registerNumbers
					for (int i = 0; i < width; i++) {
						fieldNumbers.add("<div></div>");
					}
					if (!Validator.isNullOrEmpty(field.getLabelStart())) {
						fieldNumbers
								.add("<div class='registerNumberLabel'>".concat(
										field.getLabelStart()).concat("</div>"));
					} else {
						fieldNumbers.add("<div class='registerNumberLabel'>"
								.concat(field.getStart().toString()).concat(
										"</div>"));
					}
				} else {
					fieldNumbers.add("<div class='registerNumberLabel'>"
							.concat(field.getStop().toString()).concat(
									"</div>"));
				}
			}

			StringBuilder sb = new StringBuilder();

			// Zeros are prefixed before getRight cuts the text to 32 characters, so data 5 becomes
			// 29 zeros followed by 101; with no register the 64 spaces still cover every index
			// sliced below.
			String completeData;
			if (cpuRegister == null) {
				// no register loaded: show blank bits
				completeData = "0000000000000000000000000000000000000000000000000000000000000000";
				completeData = completeData.replace('0', ' ');
			} else {
				// 32bits in cpus
				completeData = StringUtils.getRight(
						"00000000000000000000000000000000"
								+ Long.toBinaryString(cpuRegister.getData()),
						32);
			}

			int index = 0;

			for (DynamicArborField field : dynamicFields) {

				// Takes bits stop down to start, most significant first; stop 7, start 4 gives
				// substring(24, 28). A stop below its start makes the begin index pass the end and
				// ends in the catch, returning null.
				String binString = completeData.substring(31
						- field.getStop().intValue(), 31
						- field.getStart().intValue() + 1);

				// width counts every bit but the last, which gets the bordered cell after the
				// loop, so each field uses exactly the stop - start + 1 labels from the first
				// pass.
				int width = field.getStop().intValue()
						- field.getStart().intValue();
				int bitCounter = 0;
				for (int i = 0; i < width; i++) {

					if ("reserved".equalsIgnoreCase(field.getOriginalField()
							.getName())) {
						bitCounter = 0;
						sb.append("<div class='bits reserved'>");
					} else {

						bitCounter = bitCounter + 1;

						// With 'right', nibble dividers are counted from the field's low end,
						// otherwise from its high end: for a 6-bit field (width 5) 'right' divides
						// after the second cell (remainingBits 4), 'left' after the fourth;
						// reserved fields get none.
						if (field.getOriginalField().getNibbleBoundaries()
								.equalsIgnoreCase("right")) {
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

					sb.append(fieldNumbers.get(index))
							.append("<span>")
							.append(binString.charAt(i))
							.append("</span> </div>");

					// bits in field
					index++;
				}
				if ("reserved".equalsIgnoreCase(field.getOriginalField()
						.getName())) {
					sb.append("<div class='border reserved bits'>")
							.append(fieldNumbers.get(index)).append("<span>")
							.append(binString.charAt(binString.length() - 1))
							.append("</span> </div>");
				} else {
					// one step more for the end of the field
					sb.append("<div class='border bits'>")
							.append(fieldNumbers.get(index)).append("<span>")
							.append(binString.charAt(binString.length() - 1))
							.append("</span> </div>");
				}

				// last number starts a new field;
				index++;
			}

			return sb.toString();

		} catch (Exception ex) {
			// Any exception while building is printed and the caller receives null instead of
			// markup.
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the field's defined values that match the current bits, keyed by id; no register
	 * gives an empty map. Plain values must equal the whole field value, while 'valuebit' values
	 * match on any shared set bit, so field value 5 selects a valuebit of 4 but not 2.
	 */
	public Map<String, ArborValue> getSelectedValueMap(ArborRegister register,
			ArborField field, CpuIdRegister cpuRegister, int cpuId) {

		Map<String, ArborValue> valueMap = new HashMap<String, ArborValue>();

		if (cpuRegister == null) {
			// no other data can be added
		} else {
			Long data = cpuRegister.getData();
			// getting the specific string of bits
			String completeData = StringUtils.getRight(
					"00000000000000000000000000000000"
							+ Long.toBinaryString(data), 32);
			StringBuilder fieldData = new StringBuilder();
			for (int i = 31 - field.getStop().intValue(); i < 31
					- field.getStart().intValue() + 1; i++) {
				fieldData.append(completeData.charAt(i));
			}
			Long value = Long.parseLong(fieldData.toString(), 2); // base 2
			for (ArborValue arborValue : field.getValues()) {
				if (!"valuebit"
						.equalsIgnoreCase(arborValue.getType())) {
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

	/**
	 * Returns the field as decimal text, or null with no register; data 0xA5 with stop 7, start 4
	 * slices 1010 and returns "10".
	 */
	public String getFieldValue(ArborRegister register, ArborField field,
			CpuIdRegister cpuRegister, int cpuId) {

		if (cpuRegister == null) {
			return null;

		} 
		
		Long data = cpuRegister.getData();
		// getting the specific string of bits
		String completeData = StringUtils.getRight(
				"00000000000000000000000000000000"
						+ Long.toBinaryString(data), 32);
		StringBuilder fieldData = new StringBuilder();
		for (int i = 31 - field.getStop().intValue(); i < 31
				- field.getStart().intValue() + 1; i++) {
			fieldData.append(completeData.charAt(i));
		}
		Long value = Long.parseLong(fieldData.toString(), 2); // base 2

		String sValue = null;
		try {
			sValue = String.valueOf(value);
		} catch (Throwable t) {
			log.debug(t);
		}
		return sValue;

	}

	/**
	 * The severity's string form becomes a CSS class; a zero count shows only the '!', while count
	 * 3 reads "3! ".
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

		// The tooltip markup uses single quotes only, so it can sit inside the double-quoted
		// data-qtip attribute; each entry is followed by two line breaks.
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
