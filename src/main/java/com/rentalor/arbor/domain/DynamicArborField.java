package com.rentalor.arbor.domain;

import java.io.Serializable;

public class DynamicArborField implements Serializable {

	protected ArborField originalField;
	protected Integer stop;
	protected Integer start;
	protected String labelStop = null;
	protected String labelStart = null;
	protected Boolean isLeftHandSide = false;
	protected Boolean isRightHandSide = false;

	/**
	 * Create a Field spanning a range, from the stop of the left hand side
	 * field to the start of the right hand side field.
	 * 
	 * @param lhs
	 *            the left hand side field of a range
	 * @param rhs
	 *            the right hand side field of a range
	 */
	public DynamicArborField(final ArborField lhs, final ArborField rhs) {
		// The range runs from the stop of lhs to the start of rhs, and the nibble boundaries come
		// from lhs only.
		stop = lhs.getStop();
		start = rhs.getStart();
		originalField = new ArborField(start, stop);
		originalField.setNibbleBoundaries(lhs.getNibbleBoundaries());
	}

	/**
	 * Create a Field based input
	 * 
	 * @param startField
	 *            the start bit of the field
	 * @param stopField
	 *            the stop bit of the field
	 */
	public DynamicArborField(final Integer startField, final Integer stopField) {
		stop = stopField;
		start = startField;
		originalField = new ArborField(startField, stopField);
	}

	/**
	 * Creates a new field based on the original field, whose start or stop
	 * may be given by a label such as n or (n-1). When n is known, the
	 * labelled bound is resolved against n and the neighbouring fields;
	 * otherwise the field is marked as the left or right hand side of a range.
	 * 
	 * @param originalField The original field.
	 * @param prevField The previous field that appears in a register, or null.
	 * @param nextField The next field that appears in a register, or null.
	 * @param n the value of the label n, -1 if it is not set, or null if
	 * there are no labels.
	 */
	public DynamicArborField(final ArborField originalField,
			final ArborField prevField, final ArborField nextField,
			final Integer n) {
		// The start and stop are taken from the original first. Later branches only override them,
		// so any path that sets nothing keeps the original bounds.
		this.originalField = originalField;

		// Initialize the fields
		stop = originalField.getStop();
		start = originalField.getStart();
		labelStart = originalField.getLabelStart();
		labelStop = originalField.getLabelStop();

		// No need to set anything because there's no labels
		if (n == null) {
			stop = originalField.getStop();
			start = originalField.getStart();
			return;
		}

		// Is this "n"
		if ("n".equals(originalField.getLabelStart())) {

			// Only the start gets changed, the stop stays as defined
			stop = originalField.getStop();

			// The n has to be set
			if (n != -1) {

				// Do I have an n before me that has already been taken
				if (originalField.getStop().equals(n)) {

					stop = originalField.getStop();

					// Only set a start range if n is > than the original start
					// otherwise this is the LHS
					if (n > originalField.getStart()) {
						start = n;
					} else {
						isLeftHandSide = true;
					}
				}

				// Is there a) nextField and b) is n in nextField's RHS
				else if (nextField != null && nextField.isRightHandSide(n)) {
					start = originalField.getStart();
					stop = originalField.getStop();
					isLeftHandSide = true;
				} else {
					start = n;
					stop = originalField.getStop();
				}
			} else {
				// n of -1 means the label cannot be resolved yet, so the field is left as the left
				// hand side of a range.
				isLeftHandSide = true;
			}

			// The start label is cleared even when it was left unresolved.
			labelStart = null;
		} else if ("(n-1)".equalsIgnoreCase(originalField.getLabelStop())) {
			if (n != -1) {

				// Is start equal n
				if (originalField.getStart().equals(n)) {
					start = originalField.getStart();
					isRightHandSide = true;
				}

				// Is there a) previous field and b) is n in prevField's LHS
				else if (prevField != null && prevField.isLeftHandSide(n)) {
					start = originalField.getStart();

					if (n > originalField.getStop()) {
						stop = n - 1;
					} else {
						stop = originalField.getStop();
						isRightHandSide = true;
					}
				} else {
					stop = n - 1;
					start = originalField.getStart();
				}
				labelStop = null;
			} else {
				// Are we right after a LHS
				if (prevField != null && prevField.isLeftHandSide(n)) {
					// do nothing
				} else {
					isRightHandSide = true;
				}
			}
		}

	}

	public ArborField getOriginalField() {
		return originalField;
	}

	public Integer getStop() {
		return stop;
	}

	public Integer getStart() {
		return start;
	}

	public String getLabelStop() {
		return labelStop;
	}

	public String getLabelStart() {
		return labelStart;
	}

	public Boolean getLeftHandSide() {
		return isLeftHandSide;
	}

	public Boolean getRightHandSide() {
		return isRightHandSide;
	}
}
