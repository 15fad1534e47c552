/*
 * Wraps five error-reporting switch values given as Longs. It turns each into Enabled for 1,
 * Disabled for 0, or null otherwise, and toHtml joins the non-null ones into HTML lines.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class ErrorControlInfo implements Serializable {

	/**
	 * Field initializers such as = null below run before this body, so the values assigned here
	 * are the ones kept even though the fields are declared later.
	 */
	public ErrorControlInfo(final Long serrReporting,
			final Long parityErrorReporting,
			final Long correctableErrorReporting,
			final Long nonFatalErrorReporting,
			final Long fatalErrorReporting) {
		this.serrReporting = serrReporting;
		this.parityErrorReporting = parityErrorReporting;
		this.correctableErrorReporting = correctableErrorReporting;
		this.nonFatalErrorReporting = nonFatalErrorReporting;
		this.fatalErrorReporting = fatalErrorReporting;
	}

	Long serrReporting = null;

	public String getSerrReporting() {
		// Comparing the Long with the int literal unboxes it, so this is a numeric test, not a
		// reference test.
		if (serrReporting == 1) {
			return "Enabled";
		}
		if (serrReporting == 0) {
			return "Disabled";
		}

		return null;
	}

	Long parityErrorReporting = null;

	public String getParityErrorReporting() {
		if (parityErrorReporting == 1) {
			return "Enabled";
		}
		if (parityErrorReporting == 0) {
			return "Disabled";
		}

		return null;
	}

	Long correctableErrorReporting = null;

	public String getCorrectableErrorReporting() {
		// The null check lets an absent value yield null. A set value such as 2 also yields null,
		// because it matches neither branch.
		if (correctableErrorReporting != null) {
			if (1 == correctableErrorReporting) {
				return "Enabled";
			}
			if (0 == correctableErrorReporting) {
				return "Disabled";
			}
			return null;
		} else {
			return null;
		}
	}

	Long nonFatalErrorReporting = null;

	public String getNonFatalErrorReporting() {
		if (nonFatalErrorReporting != null) {
			if (nonFatalErrorReporting == 1) {
				return "Enabled";
			}
			if (nonFatalErrorReporting == 0) {
				return "Disabled";
			}
			return null;
		} else {
			return null;
		}

	}

	Long fatalErrorReporting = null;

	public String getFatalErrorReporting() {
		if (fatalErrorReporting != null) {
			if (fatalErrorReporting == 1) {
				return "Enabled";
			}
			if (fatalErrorReporting == 0) {
				return "Disabled";
			}
			return null;
		} else {
			return null;
		}
	}


	/**
	 * Lines come out in the order SERR, correctable, fatal, parity, non-fatal, each only for a
	 * non-null field. A value other than 0 or 1 appends the text null, since StringBuilder writes
	 * a null String that way.
	 */
	public String toHtml() {
		final StringBuilder html = new StringBuilder();

		if (serrReporting != null) {
			html.append("SERR Reporting: ").append(getSerrReporting()).append("<br/>");
		}
		if (correctableErrorReporting != null) {
			html.append("Correctable Reporting: ").append(getCorrectableErrorReporting()).append("<br/>");
		}
		if (fatalErrorReporting != null) {
			html.append("Fatal Reporting: ").append(getFatalErrorReporting()).append("<br/>");
		}
		if (parityErrorReporting != null) {
			html.append("Parity Reporting: ").append(getParityErrorReporting()).append("<br/>");
		}
		if (nonFatalErrorReporting != null) {
			html.append("Non Fatal Reporting: ").append(getNonFatalErrorReporting()).append("<br/>");
		}

		return html.toString();
	}


}
