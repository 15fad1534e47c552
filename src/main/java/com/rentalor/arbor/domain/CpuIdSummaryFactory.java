/*
 * Turns raw CPUID register dumps for one processor into display summaries: brand string, vendor,
 * family, model, stepping, instruction-set and other feature flags, address widths, and lists of
 * cache and TLB descriptions. createSummary picks the Intel or AMD path from the vendor string.
 * Each path fills a CpuIdBasicSummary and appends TlbCacheInformation entries to two lists, which
 * are sorted by their order key and stored in a CpuIdSummary. Leaves are looked up in the
 * processor's leaf map by decimal keys of the form "leaf_subleaf", with -1 meaning no subleaf.
 * Each result records an address built the same way with the register name appended.
 */
package com.rentalor.arbor.domain;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuIdSummaryFactory {

	/**
	 * Constant names must match the vendor string exactly, because createSummary resolves it with
	 * valueOf.
	 */
	private enum CpuIdType {
		GenuineIntel,
		AuthenticAMD
	}

	/**
	 * One named flag, the leaf/register address it came from (null when that leaf was absent), and
	 * whether its bit was set.
	 */
	public static class CPUFeature {
		private final String name;
		private final String address;
		private final boolean supported;

		public CPUFeature(String name, String address, long reg, long i) {
			// Isolates bit i of reg and shifts it down to 0 or 1; e.g. reg 0x00800000 with i 23
			// gives 1, so supported is true. For i 31 the result is positive only when reg holds
			// the register as a non-negative long.
			this(name, address, (((reg & (1l << (int) i)) >> (int) i) > 0));
		}

		public CPUFeature(String name, String address, boolean supported) {
			this.name = name;
			this.address = address;
			this.supported = supported;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public boolean isSupported() {
			return supported;
		}

		@Override
		public String toString() {
			return "CPUFeature{" + "name=" + name + ", address=" + address + ", supported=" + supported + '}';
		}

	}

	/**
	 * A displayed value paired with the leaf_subleaf_register address it was read from.
	 */
	public static class SummaryEntry {
		private final String address;
		private final String value;

		public SummaryEntry(String address, String value) {
			this.address = address;
			this.value = value;
		}

		public String getAddress() {
			return address;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "SummaryEntry{" + "address=" + address + ", value=" + value + '}';
		}

	}

	/**
	 * One cache or TLB line for display; order is only a sort key and no getter exposes it.
	 */
	public static class TlbCacheInformation implements Comparable<TlbCacheInformation> {
		private final String label;
		private final String address;
		private final String desc;
		private final int order;

		private TlbCacheInformation(int order, String label, String address, String desc) {
			this.order = order;
			this.label = label;
			this.address = address;
			this.desc = desc;
		}

		public String getLabel() {
			return label;
		}

		public String getAddress() {
			return address;
		}

		public String getDesc() {
			return desc;
		}

		@Override
		public String toString() {
			return "TlbCacheInformation{" + "label=" + label + ", address=" + address + ", desc=" + desc + '}';
		}

		@Override
		public int compareTo(TlbCacheInformation o) {
			// Sorts ascending by order; equal orders compare as 0, so the stable Collections.sort
			// keeps their insertion order.
			return order - o.order;
		}

	}

	/**
	 * Result container whose fields createSummary assigns directly; a summary built with the
	 * public constructor has all three fields null.
	 */
	public static class CpuIdSummary {
		private CpuIdBasicSummary basic;
		private List<TlbCacheInformation> cache;
		private List<TlbCacheInformation> tlb;

		public CpuIdSummary() {
		}

		public CpuIdBasicSummary getBasic() {
			return basic;
		}

		public List<TlbCacheInformation> getCache() {
			return cache;
		}

		public List<TlbCacheInformation> getTlb() {
			return tlb;
		}

		@Override
		public String toString() {
			return "CpuIdSummary{" + "basic=" + basic + ", cache=" + cache + ", tlb=" + tlb + '}';
		}

	}

	/**
	 * The setters fill the fields, and several of them read leaves straight from a CpuIdProcessor
	 * instead of taking the value.
	 */
	public static class CpuIdBasicSummary {

		private SummaryEntry name;
		private SummaryEntry vendor;
		private SummaryEntry extendedFamily;
		private SummaryEntry extendedModel;
		private SummaryEntry stepping;
		private List<CPUFeature> supportedSets;
		private List<CPUFeature> miscFeatures;
		private SummaryEntry phisicalAddressBits;
		private SummaryEntry linearAddressBits;

		private CpuIdBasicSummary() {
		}

		public SummaryEntry getName() {
			return name;
		}

		public SummaryEntry getVendor() {
			return vendor;
		}

		public SummaryEntry getExtendedFamily() {
			return extendedFamily;
		}

		public SummaryEntry getExtendedModel() {
			return extendedModel;
		}

		public SummaryEntry getStepping() {
			return stepping;
		}

		public List<CPUFeature> getSupportedSets() {
			return supportedSets;
		}

		public List<CPUFeature> getMiscFeatures() {
			return miscFeatures;
		}

		public SummaryEntry getPhisicalAddressBits() {
			return phisicalAddressBits;
		}

		public SummaryEntry getLinearAddressBits() {
			return linearAddressBits;
		}

		/**
		 * Builds the brand string from leaves 0x80000002 to 0x80000004, 16 characters each, in
		 * that order; the address names only the first (2147483650 is 0x80000002 in decimal). If
		 * any of the three leaves is missing, readAscii dereferences null and throws
		 * NullPointerException.
		 */
		public void setName(CpuIdProcessor cpu) {
			Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
			CpuIdLeaf leaf02 = leafs.get(String.format("%d_%d", 0x80000002l, -1));
			CpuIdLeaf leaf03 = leafs.get(String.format("%d_%d", 0x80000003l, -1));
			CpuIdLeaf leaf04 = leafs.get(String.format("%d_%d", 0x80000004l, -1));
			name = new SummaryEntry("2147483650_-1_eax", readAscii(leaf02) + readAscii(leaf03) + readAscii(leaf04));
		}

		private String readAscii(CpuIdLeaf leaf) {
			long eax = leaf.getRegMap().get("eax").getData();
			long ebx = leaf.getRegMap().get("ebx").getData();
			long ecx = leaf.getRegMap().get("ecx").getData();
			long edx = leaf.getRegMap().get("edx").getData();
			return readReg(eax, ebx, ecx, edx);
		}

		/**
		 * Unpacks each register low byte first into four chars, so eax, ebx, ecx and edx of one
		 * leaf give 16 characters; e.g. 0x6C65746E yields "ntel". Zero bytes become NUL characters
		 * and are not trimmed.
		 */
		private String readReg(long... regs) {
			StringBuilder sb = new StringBuilder();
			for (long reg : regs) {
				char c0 = (char) (reg & 0x000000ff);
				char c1 = (char) ((reg & 0x0000ff00) >> 8);
				char c2 = (char) ((reg & 0x00ff0000) >> 16);
				// The long literal makes the mask cover exactly bits 24 to 31 of reg.
				char c3 = (char) ((reg & 0xff000000L) >> 24);
				sb.append(new char[] { c0, c1, c2, c3 });
			}
			return sb.toString();
		}

		/**
		 * Vendor, family and model arrive as preformatted strings from CpuId; only their source
		 * addresses are fixed here.
		 */
		public void setVendor(String vendor) {
			this.vendor = new SummaryEntry("0_-1_ebx", vendor);
		}

		public void setExtendedFamily(String extendedFamily) {
			this.extendedFamily = new SummaryEntry("1_-1_eax", extendedFamily);
		}

		public void setExtendedModel(String extendedModel) {
			this.extendedModel = new SummaryEntry("1_-1_eax", extendedModel);
		}

		/**
		 * Stepping is bits 0 to 3 of leaf 1 eax, printed as two hex digits; e.g. eax 0x000306C3
		 * gives "03h". Leaf 1 must be present.
		 */
		public void setStepping(CpuIdProcessor cpu) {
			Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
			CpuIdLeaf leaf = leafs.get(String.format("%d_%d", 1, -1));
			long eax = leaf.getRegMap().get("eax").getData();
			stepping = new SummaryEntry("1_-1_eax", String.format("%02xh", eax & 0x0f));
		}

		public void setSupportedSets(List<CPUFeature> supportedSets) {
			this.supportedSets = supportedSets;
		}

		public void setMiscFeatures(List<CPUFeature> miscFeatures) {
			this.miscFeatures = miscFeatures;
		}

		/**
		 * Physical address width is bits 0 to 7 of leaf 0x80000008 eax, in decimal; e.g. eax
		 * 0x3027 gives "39". The leaf must be present.
		 */
		public void setPhisicalAddressBits(CpuIdProcessor cpu) {
			Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
			String address = String.format("%d_%d", 0x80000008l, -1);
			CpuIdLeaf leaf = leafs.get(address);
			long eax = leaf.getRegMap().get("eax").getData();
			phisicalAddressBits = new SummaryEntry(address+"_eax", "" + (eax & 0x00ff));
		}

		/**
		 * Linear address width is bits 8 to 15 of the same eax; e.g. 0x3027 gives "48".
		 */
		public void setLinearAddressBits(CpuIdProcessor cpu) {
			Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
			String address = String.format("%d_%d", 0x80000008l, -1);
			CpuIdLeaf leaf = leafs.get(address);
			long eax = leaf.getRegMap().get("eax").getData();
			linearAddressBits = new SummaryEntry(address+"_eax", "" + ((eax & 0xff00) >> 8));
		}

		@Override
		public String toString() {
			return "CpuIdBasicSummary{" + "name=" + name + ", vendor=" + vendor + ", extendedFamily=" + extendedFamily
					+ ", extendedModel=" + extendedModel + ", stepping=" + stepping + ", supportedSets=" + supportedSets
					+ ", miscFeatures=" + miscFeatures + ", phisicalAddressBits=" + phisicalAddressBits
					+ ", linearAddressBits=" + linearAddressBits + '}';
		}

	}

	/**
	 * A vendor string naming neither constant makes valueOf throw IllegalArgumentException before
	 * the switch. cpuIndex selects one processor from cpuid's list. The lists are created here, so
	 * each vendor path appends into empty lists.
	 */
	public static CpuIdSummary createSummary(CpuId cpuid, int cpuIndex) throws Exception {
		CpuIdSummary summary = new CpuIdSummary();
		List<TlbCacheInformation> cache = new ArrayList<>();
		List<TlbCacheInformation> tlb = new ArrayList<>();

		CpuIdType type = CpuIdType.valueOf(cpuid.getProc());
		switch (type) {
		case GenuineIntel:
			summary.basic = createIntelBasicSummary(cpuid, cpuIndex);
			createIntelTlbCacheSummary(cpuid, cpuIndex, tlb, cache);
			break;
		case AuthenticAMD:
			summary.basic = createAmdBasicSummary(cpuid, cpuIndex);
			createAmdTlbCacheSummary(cpuid, cpuIndex, tlb, cache);
			break;
		default:
			throw new Exception("unsupported cpu vendor");
		}
		summary.cache = cache;
		summary.tlb = tlb;
		return summary;
	}

	/**
	 * Leaf 1 is required. Leaves 7/0, 0x80000001 and 0xF/0 are optional; when one is absent its
	 * register is taken as 0, so every feature read from it reports unsupported with a null
	 * address.
	 */
	private static CpuIdBasicSummary createIntelBasicSummary(CpuId cpuid, int cpuIndex) {
		CpuIdBasicSummary summary = new CpuIdBasicSummary();
		CpuIdProcessor cpu = cpuid.getProcessors().get(cpuIndex);
		summary.setName(cpu);
		summary.setVendor(cpuid.getProc());
		summary.setExtendedFamily(cpuid.getFamily());
		summary.setExtendedModel(cpuid.getModel());
		summary.setStepping(cpu);
		List<CPUFeature> ssets = new ArrayList<>();
		CpuIdLeaf leaf1 = cpu.getLeafsMap().get(String.format("%d_%d", 1, -1));
		CpuIdLeaf leaf7_0 = cpu.getLeafsMap().get(String.format("%d_%d", 7, 0));

		long ecx1 = leaf1.getRegMap().get("ecx").getData();
		long edx1 = leaf1.getRegMap().get("edx").getData();
		long ebx7_0 = leaf7_0 != null ? leaf7_0.getRegMap().get("ebx").getData() : 0l;
		// SSE Instruction set
		ssets.add(new CPUFeature("MMX", "1_-1_edx", edx1, 23));
		ssets.add(new CPUFeature("SSE", "1_-1_edx", edx1, 25));
		ssets.add(new CPUFeature("SSE2", "1_-1_edx", edx1, 26));
		ssets.add(new CPUFeature("SSE3", "1_-1_ecx", ecx1, 0));
		ssets.add(new CPUFeature("SSSE3", "1_-1_ecx", ecx1, 9));
		ssets.add(new CPUFeature("SSE4.1", "1_-1_ecx", ecx1, 19));
		ssets.add(new CPUFeature("SSE4.2", "1_-1_ecx", ecx1, 20));
		ssets.add(new CPUFeature("AESNI", "1_-1_ecx", ecx1, 25));
		ssets.add(new CPUFeature("AVX", "1_-1_ecx", ecx1, 28));
		ssets.add(new CPUFeature("AVX2", leaf7_0 != null ? "7_0_ebx" : null, ebx7_0, 5));
		ssets.add(new CPUFeature("F16C", "1_-1_ecx", ecx1, 29));
		ssets.add(new CPUFeature("FMA", "1_-1_ecx", ecx1, 12));
		// extensions
		ssets.add(new CPUFeature("TSX.HLE", (leaf7_0 != null) ? "7_0_ebx" : null, ebx7_0, 4));
		ssets.add(new CPUFeature("TSX.RTM", (leaf7_0 != null) ? "7_0_ebx" : null, ebx7_0, 11));
		summary.setSupportedSets(ssets);
		// A fresh list is needed because the summary now holds the first one.
		ssets = new ArrayList<>();
		CpuIdLeaf leafF = cpu.getLeafsMap().get(String.format("%d_%d", 0xf, 0));
		CpuIdLeaf leaf8000_0001 = cpu.getLeafsMap().get(String.format("%d_%d", 0x80000001l, -1));
		long edx8000_0001 = leaf8000_0001 != null ? leaf8000_0001.getRegMap().get("edx").getData() : 0;
		long edxF = leafF != null ? leafF.getRegMap().get("edx").getData() : 0;
		
		ssets.add(new CPUFeature("HyperThreading", "1_-1_edx", edx1, 28));
		ssets.add(new CPUFeature("Intel64", leaf8000_0001 != null ? "2147483649_-1_edx" : null, edx8000_0001, 29));
		ssets.add(new CPUFeature("VT-x", "1_-1_ecx", ecx1, 5));
		ssets.add(new CPUFeature("1GB Pages", leaf8000_0001 != null ? "2147483649_-1_edx" : null, edx8000_0001, 26));
		ssets.add(new CPUFeature("x2APIC", "1_-1_ecx", ecx1, 21));
		// extensions
		ssets.add(new CPUFeature("L3 QoS", (leafF != null) ? "15_-1_edx" : null, edxF, 1));
		summary.setMiscFeatures(ssets);

		summary.setPhisicalAddressBits(cpu);
		summary.setLinearAddressBits(cpu);

		return summary;
	}

	/**
	 * Indexed by the leaf 4 cache type code (0 to 3), and also binary-searched with the type word
	 * from a leaf 2 label; the search lands on 0 for "", 1 for "Data " and 2 for "Instruction ".
	 */
	private static final String[] cacheType = new String[] { "", "Data ", "Instruction ", "" };
	/**
	 * Group 1 is the level digit and group 2 the type word with its trailing space, or empty for a
	 * unified label such as "L2 Cache".
	 */
	private static final Pattern cacheLabel = Pattern.compile("L(\\d) (.*)Cache"); // L1 Instruction Cache:
	/**
	 * Binary-searched with the first word of a TLB label to build its rank. Traced through the
	 * search, Data gives 0, Instruction 2 and Shared L2 3, while DTLB is not found and gives -1,
	 * so DTLB entries sort first.
	 */
	private static final String tlbType[] = new String[] { "Data", "DTLB", "Instruction", "Shared L2", "" };
	private static final Pattern tlbPattern = Pattern.compile("(Data|DTLB|Instruction|Shared L2).*");

	/**
	 * Matches Intel leaf 2 descriptor bytes against the value ids in the descriptor for register
	 * 2/eax and splits each matched description at its colon into label and text. TLB descriptions
	 * go to tlb and Cache descriptions to cache. A 0xFF byte sends the walk on to leaf 4. Leaf 2
	 * must be present.
	 */
	private static void createIntelTlbCacheSummary(CpuId cpuid, int cpuIndex, List<TlbCacheInformation> tlb,
			List<TlbCacheInformation> cache) throws NumberFormatException {
		boolean isCacheInLeaf4 = false;
		CpuIdProcessor cpu = cpuid.getProcessors().get(cpuIndex);
		Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
		CpuIdLeaf leaf = leafs.get(String.format("%d_%d", 2, -1));
		// Only the first three eax tokens are joined below, so a fourth eax token is never looked
		// up.
		String eax[] = leaf.getRegMap().get("eax").getFormatedHexData().split(" ");
		String ebx = leaf.getRegMap().get("ebx").getFormatedHexData();
		String ecx = leaf.getRegMap().get("ecx").getFormatedHexData();
		String edx = leaf.getRegMap().get("edx").getFormatedHexData();
		// Tokens run edx, ecx, ebx, eax; the register lookup in the TLB branch relies on this
		// order and on four tokens per register.
		String all[] = (edx + " " + ecx + " " + ebx + " " + eax[0] + " " + eax[1] + " " + eax[2]).split(" ");
		List<String> allRegs = new ArrayList<>();
		for (String a : all) {
			// FF asks for leaf 4 and 00 is an empty slot, so neither is a descriptor. The other
			// tokens get an h suffix to match the descriptor value ids, e.g. token 5A becomes 5Ah.
			if ("FF".equals(a)) {
				isCacheInLeaf4 = true;
			} else if (!"00".equals(a)) {
				allRegs.add(a + "h");
			}
		}
		ArborRegister reg = cpuid.getDescriptor().getCpuIdRegister(BigInteger.valueOf(2), BigInteger.valueOf(-1),
				"eax", false);
		List<ArborFieldMap> maps = reg.getFieldMaps();
		for (ArborFieldMap map : maps) {
			// Field index 1 of each map must hold the descriptor values; a map with fewer than two
			// fields throws IndexOutOfBoundsException.
			ArborField f = map.getFields().get(1);
			for (ArborValue v : f.getValues()) {
				if (allRegs.contains(v.getId())) {
					if (v.getDescription().contains("TLB")) {
						// s[1] must exist, so a TLB description without a colon throws
						// ArrayIndexOutOfBoundsException.
						String[] s = v.getDescription().split(":");
						Matcher m = tlbPattern.matcher(s[0]);
						int order = 0;
						if (m.matches()) {
							// Rank is the tlbType position times 1000 plus a page-size bump: +1
							// for KB, +2 when both KB and MB appear, +10 for MB alone, +100 for GB
							// alone. For example, an Instruction label with KB and MB text gets
							// 2002 and a Data label with GB text gets 100. A label that doesn't
							// match tlbPattern keeps 0.
							order = Arrays.binarySearch(tlbType, m.group(1)) * 1000;
							if (s[1].matches(".*KB.*")) {
								order++;
								if (s[1].matches(".*MB.*")) {
									order++;
								}
							} else if (s[1].matches(".*MB.*")) {
								order = order + 10;
							} else if (s[1].matches(".*GB.*")) {
								order = order + 100;
							}
						}
						// Finds the id without its h suffix in the token array to tell which
						// register held it: positions 0 to 3 are edx, 4 to 7 ecx, 8 to 11 ebx, the
						// rest eax. indexOf returns the first match, so a byte that occurs in two
						// registers is credited to the earlier one.
						int index = Arrays.asList(all).indexOf(v.getId().substring(0, 2));
						String reg_addr = "";
						if (index < 4) {
							reg_addr = "edx";
						} else if (index < 8) {
							reg_addr = "ecx";
						} else if (index < 12) {
							reg_addr = "ebx";
						} else {
							reg_addr = "eax";
						}
						tlb.add(new TlbCacheInformation(order, s[0] + ":", "2_-1_" + reg_addr, s[1]));
					} else if (v.getDescription().contains("Cache")) {
						String[] s = v.getDescription().split(":");
						Matcher m = cacheLabel.matcher(s[0]);
						int order = 0;
						if (m.matches()) {
							// Order is level times 10 plus the type index; e.g. L1 Instruction
							// Cache gives 12 and L2 Cache gives 20, so caches sort by level, with
							// data before instruction within a level.
							int cacheLevel = Integer.valueOf(m.group(1));
							int cType = Arrays.binarySearch(cacheType, m.group(2));
							order = cacheLevel * 10 + cType;
						}
						// Every leaf 2 cache entry cites eax as its address, whichever register
						// held the byte.
						cache.add(new TlbCacheInformation(order, s[0] + ":", "2_-1_eax", s[1]));
					}
				}
			}
		}
		// add cache information from leaf 4
		if (isCacheInLeaf4) {
			String cacheShared = "shared between %d logical processors";
			String cacheTmpl = "%s (%d-way, %d-byte cache line size, cache %s)";
			int idx = 0;
			// Walks subleaves 0, 1, 2 and so on until the map has no entry, so the first missing
			// subleaf ends the walk.
			for (leaf = leafs.get(String.format("%d_%d", 4, idx)); leaf != null; leaf = leafs.get(String.format("%d_%d", 4,
					++idx))) {
				long eaxL = leaf.getRegMap().get("eax").getData();
				long ebxL = leaf.getRegMap().get("ebx").getData();
				long ecxL = leaf.getRegMap().get("ecx").getData();
				// Type is bits 0 to 4, level bits 5 to 7, and the sharing count bits 14 to 25 plus
				// one. cType indexes the four-entry cacheType array, so type codes must stay
				// within 0 to 3.
				int cType = (int) (eaxL & 0x1F);
				long cacheLevel = (eaxL & 0xE0) >> 5;
				long logicalProcessorsPerCache = ((eaxL & 0x03FFC000) >> 14) + 1;
				long lineSize = (ebxL & 0x00000FFF) + 1;
				long linePart = ((ebxL & 0x003FF000) >> 12) + 1;
				long ways = ((ebxL & 0xFFC00000L) >> 22) + 1;
				long sets = ecxL + 1;
				// Size is line size × ways × sets × partitions, each field stored minus one. For
				// example, ebx 0x01C0003F gives 64-byte lines, 1 partition and 8 ways; with ecx 63
				// (64 sets) the size is 32768, shown as 32 KB.
				long size = lineSize * ways * sets * linePart;
				String cacheSize = byteFormater(size);
				String cacheStr = String.format(cacheTmpl, cacheSize, ways, lineSize,
						(logicalProcessorsPerCache == 1) ? "not shared" : String.format(cacheShared, logicalProcessorsPerCache));
				// Using the same level×10+type order as the leaf 2 entries lets both sources sort
				// together.
				cache.add(new TlbCacheInformation(
						(int) (cacheLevel * 10 + cType),
						String.format("L%d %sCache:", cacheLevel, cacheType[cType]),
						String.format("%d_%d_eax", 4, idx),
						cacheStr
				));
			}
		}
		// Sorting runs after both sources are added, so leaf 4 entries interleave with leaf 2
		// entries by order.
		Collections.sort(cache);
		Collections.sort(tlb);
	}

	/**
	 * Picks the unit from the integer part of log base 1024 of size and prints at most one decimal
	 * with grouping. For example, 3145728 gives exponent 2.15, so 2 and "3 MB"; 1536 gives "1.5
	 * KB". For size 0 the exponent falls outside units, so no unit is appended.
	 */
	private static String byteFormater(long size) {
		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		String cacheSize =  new DecimalFormat("#,##0.#").format(
			size / Math.pow(1024, digitGroups));
		if(digitGroups>=0 && digitGroups<units.length){
			cacheSize = cacheSize + " " + units[digitGroups];
		}
		return cacheSize;
	}

	//AMD section
	private static CpuIdBasicSummary createAmdBasicSummary(CpuId cpuid, int cpuIndex) {
		// Follows the same steps as the Intel path, but leaf 0x80000001 is required here and its
		// ecx/edx supply the AMD-specific flags. Only leaf 7/0 is optional; when it is absent,
		// AVX2 gets a null address and reads as unsupported.
		CpuIdBasicSummary summary = new CpuIdBasicSummary();

		CpuIdProcessor cpu = cpuid.getProcessors().get(cpuIndex);

		summary.setName(cpu);
		summary.setVendor(cpuid.getProc());
		summary.setExtendedFamily(cpuid.getFamily());
		summary.setExtendedModel(cpuid.getModel());
		summary.setStepping(cpu);

		CpuIdLeaf leaf1 = cpu.getLeafsMap().get(String.format("%d_%d", 1, -1));
		CpuIdLeaf leaf7_0 = cpu.getLeafsMap().get(String.format("%d_%d", 7, 0));
		CpuIdLeaf leaf8000_0001 = cpu.getLeafsMap().get(String.format("%d_%d", 0x80000001l, -1));
		long ecx1 = leaf1.getRegMap().get("ecx").getData();
		long edx1 = leaf1.getRegMap().get("edx").getData();
		long ebx7_0 = (leaf7_0 != null) ? leaf7_0.getRegMap().get("ebx").getData() : 0;
		long ecx8000_0001 = leaf8000_0001.getRegMap().get("ecx").getData();
		long edx8000_0001 = leaf8000_0001.getRegMap().get("edx").getData();
		
		// SSE Instruction set
		List<CPUFeature> ssets = new ArrayList<>();
		ssets.add(new CPUFeature("MMX", "1_-1_edx", edx1, 23));
		// 2147483649 is 0x80000001 in decimal, matching the leaf key format.
		ssets.add(new CPUFeature("3DNow", "2147483649_-1_edx", edx8000_0001, 31));
		ssets.add(new CPUFeature("SSE", "1_-1_edx", edx1, 25));
		ssets.add(new CPUFeature("SSE2", "1_-1_edx", edx1, 26));
		ssets.add(new CPUFeature("SSE3", "1_-1_ecx", ecx1, 0));
		ssets.add(new CPUFeature("SSSE3", "1_-1_ecx", ecx1, 9));
		ssets.add(new CPUFeature("SSE4.1", "1_-1_ecx", ecx1, 19));
		ssets.add(new CPUFeature("SSE4.2", "1_-1_ecx", ecx1, 20));
		ssets.add(new CPUFeature("SSE4A", "2147483649_-1_ecx", ecx8000_0001, 6));
		ssets.add(new CPUFeature("AESNI", "1_-1_ecx", ecx1, 25));
		ssets.add(new CPUFeature("AVX", "1_-1_ecx", ecx1, 28));
		ssets.add(new CPUFeature("AVX2", (leaf7_0 != null) ? "7_0_ebx" : null, ebx7_0, 5));
		ssets.add(new CPUFeature("F16C", "1_-1_ecx", ecx1, 29));
		ssets.add(new CPUFeature("FMA", "1_-1_ecx", ecx1, 12));
		ssets.add(new CPUFeature("FMA4", "2147483649_-1_ecx", ecx8000_0001, 16));
		ssets.add(new CPUFeature("ABM", "2147483649_-1_ecx", ecx8000_0001, 5));
		ssets.add(new CPUFeature("TBM", "2147483649_-1_ecx", ecx8000_0001, 21));
		
		summary.setSupportedSets(ssets);
		ssets = new ArrayList<>();
		
		// extensions
		ssets.add(new CPUFeature("HyperThreading","1_-1_edx",edx1,28));
		ssets.add(new CPUFeature("AMD64", "2147483649_-1_edx", edx8000_0001, 29));
		ssets.add(new CPUFeature("AMD-V", "2147483649_-1_ecx", ecx8000_0001, 2));
		ssets.add(new CPUFeature("1GB Pages", "2147483649_-1_edx", edx8000_0001, 26));
		ssets.add(new CPUFeature("x2APIC", "1_-1_ecx", ecx1, 21));
		ssets.add(new CPUFeature("IBS", "2147483649_-1_ecx", ecx8000_0001, 10));
		ssets.add(new CPUFeature("LWP", "2147483649_-1_ecx", ecx8000_0001, 15));
		summary.setMiscFeatures(ssets);
		summary.setPhisicalAddressBits(cpu);
		summary.setLinearAddressBits(cpu);

		return summary;
	}

	/**
	 * Decodes AMD leaves 0x80000005 (L1) and 0x80000006 (L2/L3) straight from bit fields, plus the
	 * optional 0x80000019 for 1GB-page TLBs. Every entry has order 0, so the final sorts keep
	 * insertion order and the lists read in the order written here. Leaves 0x80000005 and
	 * 0x80000006 must be present.
	 */
	private static void createAmdTlbCacheSummary(CpuId cpuid, int cpuIndex, List<TlbCacheInformation> tlb, List<TlbCacheInformation> cache) throws NumberFormatException {
		CpuIdProcessor cpu = cpuid.getProcessors().get(cpuIndex);
		Map<String, CpuIdLeaf> leafs = cpu.getLeafsMap();
		String l1Address = String.format("%d_%d", 0x80000005l, -1);
		CpuIdLeaf l1 = leafs.get(l1Address); // L1 TLB, L1 cache
		String l23Address = String.format("%d_%d", 0x80000006l, -1);
		CpuIdLeaf l23 = leafs.get(l23Address); // L2,L3
		String tlbAddress = String.format("%d_%d", 0x80000019l, -1);
		CpuIdLeaf l19 = leafs.get(tlbAddress); // 1GB page TLB

		long l1_ecx = l1.getRegMap().get("ecx").getData();
		long l1_edx = l1.getRegMap().get("edx").getData();
		long l23_ecx = l23.getRegMap().get("ecx").getData();
		long l23_edx = l23.getRegMap().get("edx").getData();

		//L1 cache
		cache.add(new TlbCacheInformation(0, "L1 Data Cache:", l1Address + "_ecx", generateAmdL1CacheString(l1_ecx)));
		cache.add(new TlbCacheInformation(0, "L1 Instruction Cache:", l1Address + "_edx", generateAmdL1CacheString(l1_edx)));

		//L2,L3 cache
		if ((l23_ecx & 0xf000) >> 12 > 0) //disabled
		{
			// An associativity nibble (bits 12 to 15) of 0 means that level is disabled, so an
			// entry is added only when the nibble is non-zero.
			cache.add(new TlbCacheInformation(0, "L2 Cache:", l23Address + "_ecx", generateAmdL2CacheString(l23_ecx)));
		}
		if ((l23_edx & 0xf000) >> 12 > 0) //disabled
		{
			cache.add(new TlbCacheInformation(0, "L3 Cache:", l23Address + "_edx", generateAmdL3CacheString(l23_edx)));
		}

		//L1  Data TLB
		tlb.add(new TlbCacheInformation(0, "L1 Data TLB:", l1Address + "_ebx", "4KB pages, " + generateAmdDataTlbString(l1.getRegMap().get("ebx").getData() >> 16)));
		// In leaf 0x80000005 eax (2MB pages) and ebx (4KB pages), the upper 16 bits describe the
		// data TLB and the lower 16 the instruction TLB, hence the shift by 16 here and the 0xffff
		// mask further down.
		tlb.add(new TlbCacheInformation(0, "L1 Data TLB:", l1Address + "_eax", "2MB pages, " + generateAmdDataTlbString(l1.getRegMap().get("eax").getData() >> 16) + " (4MB pages require two 2MB entries)"));
		// In the 1GB-page leaf, the top nibble of each half is a 4-bit associativity code and 0
		// skips the entry; because the code is 4-bit, the table-based decoder is used.
		if (l19 != null && (l19.getRegMap().get("eax").getData() >> 28) > 0) {
			tlb.add(new TlbCacheInformation(0, "L1 Data TLB:", tlbAddress + "_eax", "1GB pages, " + generateAmdInstruction2TlbString(l19.getRegMap().get("eax").getData() >> 16)));
		}
		//L2 Data TLB
		if ((l23.getRegMap().get("ebx").getData() >> 28) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Data TLB:", l23Address + "_ebx", "4KB pages, " + generateAmdInstruction2TlbString(l23.getRegMap().get("ebx").getData() >> 16)));
		}
		if ((l23.getRegMap().get("eax").getData() >> 28) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Data TLB:", l23Address + "_eax", "2MB pages, " + generateAmdInstruction2TlbString(l23.getRegMap().get("eax").getData() >> 16) + " (4MB pages require two 2MB entries)"));
		}
		if (l19 != null && (l19.getRegMap().get("ebx").getData() >> 28) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Data TLB:", tlbAddress + "_ebx", "1GB pages, " + generateAmdInstruction2TlbString(l19.getRegMap().get("ebx").getData() >> 16)));
		}

		//L1 Instruction TLB
		tlb.add(new TlbCacheInformation(0, "L1 Instruction TLB:", l1Address + "_ebx", "4KB pages, " + generateAmdInstruction1TlbString(l1.getRegMap().get("ebx").getData() & 0xffff)));
		tlb.add(new TlbCacheInformation(0, "L1 Instruction TLB:", l1Address + "_eax", "2MB pages, " + generateAmdInstruction1TlbString(l1.getRegMap().get("eax").getData() & 0xffff) + " (4MB pages require two 2MB entries)"));
		// Instruction halves are checked the same way: bits 12 to 15 of the low 16 bits hold the
		// code, and 0 skips the entry.
		if (l19 != null && ((l19.getRegMap().get("eax").getData() & 0xffff) >> 12) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L1 Instruction TLB:", tlbAddress + "_eax", "1GB pages, " + generateAmdInstruction2TlbString(l19.getRegMap().get("eax").getData() & 0xffff)));
		}
		//L2 Instruction TLB
		if (((l23.getRegMap().get("ebx").getData() & 0xffff) >> 12) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Instruction TLB:", l23Address + "_ebx", "4KB pages, " + generateAmdInstruction2TlbString(l23.getRegMap().get("ebx").getData() & 0xffff)));
		}
		if (((l23.getRegMap().get("eax").getData() & 0xffff) >> 12) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Instruction TLB:", l23Address + "_eax", "2MB pages, " + generateAmdInstruction2TlbString(l23.getRegMap().get("eax").getData() & 0xffff) + " (4MB pages require two 2MB entries)"));
		}
		if (l19 != null && ((l19.getRegMap().get("ebx").getData() & 0xffff) >> 12) > 0) //disabled
		{
			tlb.add(new TlbCacheInformation(0, "L2 Instruction TLB:", tlbAddress + "_ebx", "1GB pages, " + generateAmdInstruction2TlbString(l19.getRegMap().get("ebx").getData() & 0xffff)));
		}
		Collections.sort(cache);
		Collections.sort(tlb);
	}
	
	/**
	 * Maps the 4-bit associativity code of the L2/L3 cache and TLB fields to text. Codes not
	 * listed (3, 5, 7, 9) give null, which String.format prints as "null".
	 */
	private static final Map<Long, String> L2L3Assoc = new HashMap<>();
	static {
		L2L3Assoc.put(0x0l, "disabled");
		L2L3Assoc.put(0x1l, "direct mapped");
		L2L3Assoc.put(0x2l, "2-way");
		L2L3Assoc.put(0x4l, "4-way");
		L2L3Assoc.put(0x6l, "8-way");
		L2L3Assoc.put(0x8l, "16-way");
		L2L3Assoc.put(0xAl, "32-way");
		L2L3Assoc.put(0xBl, "48-way");
		L2L3Assoc.put(0xCl, "64-way");
		L2L3Assoc.put(0xDl, "96-way");
		L2L3Assoc.put(0xEl, "128-way");
		L2L3Assoc.put(0xFl, "fully associative");
	}

	private static String amdCacheTmpl = "%s (%s, %d-byte cache line size)";
	
	/**
	 * L1 layout: size in KB in bits 24 to 31, associativity in bits 16 to 23 (1 means direct
	 * mapped, 255 fully associative, otherwise n-way), line size in bits 0 to 7. For example,
	 * 0x20080140 gives "32 KB (8-way, 64-byte cache line size)".
	 */
	private static String generateAmdL1CacheString(long reg) {
		String cacheSize = ((reg & 0xff000000L) >> 24) + " KB",
		 assocS;
		long assoc = (reg & 0x00ff0000) >> 16;
		long lineSize = (reg & 0x000000ff);
		assocS = assoc + "-way";
		if (assoc == 1l) {
			assocS = "direct mapped";
		}
		if (assoc == 255l) {
			assocS = "fully associative";
		}
		return String.format(amdCacheTmpl, cacheSize, assocS, lineSize);
	}
	
	private final static String amdTLBTmpl = "%s, %d entries";

	/**
	 * Data and instruction halves share one layout, so this only delegates.
	 */
	private static String generateAmdDataTlbString(long reg) {
		return generateAmdInstruction1TlbString(reg);
	}

	/**
	 * Takes one 16-bit half, with associativity in bits 8 to 15 (same 1 and 255 special cases) and
	 * entries in bits 0 to 7; e.g. 0xFF40 gives "fully associative, 64 entries".
	 */
	private static String generateAmdInstruction1TlbString(long reg) {
		String assocS; 
		long assoc = (reg & 0xff00) >> 8;
		assocS = assoc + "-way set associative";
		if (assoc == 1l) {
			assocS = "direct mapped";
		}
		if (assoc == 255l) {
			assocS = "fully associative";
		}
		long entries = (reg & 0xff);
		return String.format(amdTLBTmpl, assocS, entries);
	}

	/**
	 * Takes one 16-bit half, with a 4-bit associativity code in bits 12 to 15 and a 12-bit entry
	 * count; e.g. 0x6200 gives "8-way, 512 entries".
	 */
	private static String generateAmdInstruction2TlbString(long reg) {
		long assoc = (reg & 0xf000) >> 12;
		long entries = (reg & 0xfff);
		return String.format(amdTLBTmpl, L2L3Assoc.get(assoc), entries);
	}
	private static String generateAmdL2CacheString(long reg) {
		// L2 size is bits 16 to 31 in KB, converted to bytes for byteFormater; e.g. ecx 0x02006140
		// gives "512 KB (8-way, 64-byte cache line size)".
		String cacheSize = byteFormater(((reg & 0xffff0000L) >> 16) * 1024);
		long assoc = (reg & 0xf000) >> 12;
		long lineSize = (reg & 0x000000FF);
		return String.format(amdCacheTmpl, cacheSize, L2L3Assoc.get(assoc), lineSize);
	}

	private static String generateAmdL3CacheString(long reg) {
		// L3 size is bits 18 to 31 in 512 KB units; e.g. edx 0x00806140 gives 32 units, which is
		// 16777216 bytes, shown as 16 MB.
		String cacheSize = byteFormater(((reg & 0xfffc0000L) >> 18) * 512 * 1024);
		long assoc = (reg & 0xf000) >> 12;
		long lineSize = (reg & 0x000000FF);
		return String.format(amdCacheTmpl, cacheSize, L2L3Assoc.get(assoc), lineSize);
	}
	
}
