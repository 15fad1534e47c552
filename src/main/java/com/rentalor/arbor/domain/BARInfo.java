package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * BARInfo
 * Holds the BARs of a device and renders them for display.
 */
public class BARInfo implements Serializable {
	protected List<BARData> bars = new ArrayList<BARData>();

	public List<BARData> getBars() {
		return bars;
	}

	public void addBar( BARData aBar ) {
		bars.add(aBar);
	}

	/*
	 * Full range of address space claimed by device, prefetchability (P- for prefetchable, NP- for non prefetchable), memory type (32-bit or 64-bit).
	 * For I/O, just the range and type is listed.
	 * Format: BARn: Range (Size, Prefetchable Type, Location)
	 */
	public String cellView() {
		StringBuilder html = new StringBuilder();

		for (int i = 0; i < bars.size(); i++) {
			BARData bar = bars.get(i);
			BARData secondBar = bar.getSecondBar();
			// A grouping of -1 leaves the BAR out of the output. The check unboxes grouping, so a
			// null grouping throws.
			if (bar.getGrouping() != -1) { // we care about BARs with a group
				// A BAR with a paired upper BAR is shown once as "BARn/m" and is then skipped by
				// the continue below.
				if (secondBar != null) { // 64-bit BAR pair
					// BARs with an address but incomplete sizing are still listed without a range;
					// validly sized BARs are listed only when enabled.
					if (bar.hasAddress() &&
							(!bar.isBarValid() || bar.isBarEnabled()) // needs to have sized bars and needs to be enabled
					) {
						// Without sizing data, only the base address is shown, because the limit
						// and size depend on it.
						if (bar.getBarSizingData() != null && bar.getBarSizingData().getBarSizingValue() != 0) {
							// Full range of address space claimed by device, prefetchability (P- for prefetchable, NP- for non prefetchable), memory type
							html.append("BAR").append(bar.getId()).append("/").append(secondBar.getId()).append(": ");
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getAbbreviatedPrefetchable());
							html.append(bar.getType());
							html.append(", 64-bit");
							html.append(")<br/>");
						} else {
							html.append("BAR").append(bar.getId()).append("/").append(secondBar.getId()).append(": ");
							html.append(bar.getAddress()).append("h (");
							html.append(bar.getAbbreviatedPrefetchable());
							html.append(bar.getType());
							html.append(", 64-bit");
							html.append(")<br/>");
						}
					}
					continue;
				}

				if (bar.hasAddress() &&
						(!bar.isBarValid() || bar.isBarEnabled()) // needs to have sized bars and needs to be enabled
				) {
					if (bar.getBarSizingData() != null && bar.getBarSizingData().getBarSizingValue() != 0) {
						html.append("BAR").append(bar.getId()).append(": ");
						// I/O BARs leave out the prefetch label and the width.
						if ( bar.getTypeValue() == 1 ) { //IO
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getType());
							html.append(")<br/>");
						} else { // Memory
							// BAR5: FE000000h - FFFFFFFFh (32 MB, NP-MMIO, 32-bit)
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getAbbreviatedPrefetchable());
							html.append(bar.getType());
							html.append(", 32-bit");
							html.append(")<br/>");
						}
					} else {
						html.append("BAR").append(bar.getId()).append(": ");
						if ( bar.getTypeValue() == 1 ) { //IO
							html.append(bar.getAddress()).append("h (");
							html.append(bar.getType());
							html.append(")<br/>");
						} else { // Memory
							html.append(bar.getAddress()).append("h (");
							html.append(bar.getAbbreviatedPrefetchable());
							html.append(bar.getType());
							html.append(", 32-bit");
							html.append(")<br/>");
						}
					}
				}
			}
		}
		return html.toString();
	}

	/*
	 * Format: BARn: Range (Size, Prefetchable Type, Location)
	 * Location: memory, I/O space
	 * For memory, mention prefetchable or not and the type: 32-bit or 64-bit.
	 * For I/O, just the range and type is listed.
	 */
	public String hoverView() {
		StringBuilder html = new StringBuilder();

		for (int i = 0; i < bars.size(); i++) {
			BARData bar = bars.get(i);
			BARData secondBar = bar.getSecondBar();
			if (bar.getGrouping() != -1) { // we care about BARs with a group
				// This uses the same selection rules as cellView, but shows the full prefetchable
				// wording in place of the abbreviation.
				if (secondBar != null) { // 64-bit BAR pair
					if ( bar.hasAddress() &&
							(!bar.isBarValid() || bar.isBarEnabled()) // needs to have sized bars and needs to be enabled
					) {
						if (bar.getBarSizingData() != null && bar.getBarSizingData().getBarSizingValue() != 0) {
							html.append("BAR").append(bar.getId()).append("/").append(secondBar.getId()).append(": ");
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getPrefetchable()).append(" ");
							html.append(bar.getType());
							html.append(", 64-bit");
							html.append(")<br/>");
						} else {
							html.append("BAR").append(bar.getId()).append("/").append(secondBar.getId()).append(": ");
							html.append(bar.getAddress()).append("h (");
							html.append(bar.getPrefetchable()).append(" ");
							html.append(bar.getType());
							html.append(", 64-bit");
							html.append(")<br/>");
						}
					}
					continue;
				}

				if (bar.hasAddress() &&
						(!bar.isBarValid() || bar.isBarEnabled()) // needs to have sized bars and needs to be enabled
				) {
					if (bar.getBarSizingData() != null && bar.getBarSizingData().getBarSizingValue() != 0) {
						html.append("BAR").append(bar.getId()).append(": ");
						if ( bar.getTypeValue() == 1 ) { //IO
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getType());
							html.append(")<br/>");
						} else { // Memory
							html.append(bar.getAddress()).append("h - ");
							html.append(bar.getLimitAddress()).append("h (");
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getPrefetchable()).append(" ");
							html.append(bar.getType());
							html.append(", 32-bit");
							html.append(")<br/>");
						}
					} else {
						html.append("BAR").append(bar.getId()).append(": ");
						if ( bar.getTypeValue() == 1 ) { //IO
							html.append(bar.getAddress()).append("h (");
							html.append(bar.getType());
							html.append(")<br/>");
						} else { // Memory
							html.append(bar.getAddress()).append("h (");
							// Unlike cellView, this unsized memory branch still prints a size,
							// which getBarSizeValue reports as index 0 for an invalid BAR.
							html.append(bar.getBarSize()).append(", ");
							html.append(bar.getPrefetchable()).append(" ");
							html.append(bar.getType());
							html.append(", 32-bit");
							html.append(")<br/>");
						}
					}
				}
			}
		}
		return html.toString();
	}
}
