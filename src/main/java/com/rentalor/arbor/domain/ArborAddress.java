/*
 * Holds the registers, register groups, versions and callouts of one address entry and answers
 * lookups over them. Registers are stored twice: in a list that is re-sorted with
 * ArborRegisterComparator after each add, and in a map keyed by "stop:start" (or "eax:ecx" for
 * CpuIdArborRegister), with ":version" added once for each comma-separated version. The
 * version-filtered views match a version with indexOf on the register's or callout's versions
 * string. Lookups by address, id or CPUID leaf scan the list, while the getArborRegister overloads
 * read the map.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class ArborAddress implements Serializable{

	protected String barId;
	protected String value;
	protected String type;
	protected List<AddressBits> addressBitsList = new ArrayList<AddressBits>();
	protected List<ArborRegister> arborRegisters = new ArrayList<ArborRegister>();
	protected List<ArborRegisterGroup> arborRegisterGroups = new ArrayList<ArborRegisterGroup>();
	protected Map<String, ArborRegister> arborRegisterMap = new HashMap<String, ArborRegister>();
	protected Map<String, ArborRegisterGroup> arborRegisterGroupMap = new HashMap<String, ArborRegisterGroup>();
	protected List<ArborVersion> arborVersions = new ArrayList<ArborVersion>();
	protected List<ArborCallout> arborCallouts = new ArrayList<ArborCallout>();
	
	public void setBarId(String barid) {
		this.barId = barid;
	}

	public String getBarId() {
		return this.barId;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}
	
	public List<AddressBits> getAddressBitsList(){
		return this.addressBitsList;
	}

	public void addAddressBits(AddressBits bits) {
		this.addressBitsList.add(bits);
	}
	
	public List<ArborRegister> getArborRegisters(){
		return arborRegisters;
	}
	
	public Map<String, ArborRegister> getArborRegisterMap() {
		return arborRegisterMap;
	}

	public void addArborRegister(ArborRegister arborRegister) {
		this.arborRegisters.add(arborRegister);
		// Example: start 0, stop 3 and versions "A,B" add keys "3:0:A" and "3:0:B"; with no
		// versions the key is "3:0". A later register with the same key replaces the map entry,
		// while the list keeps both.
		if(!Validator.isNullOrEmpty(arborRegister.getVersions())){
			String[] versions = StringUtils.split(arborRegister.getVersions(), ",");
			for(String version : versions){
				if (arborRegister instanceof CpuIdArborRegister) {
					arborRegisterMap.put(((CpuIdArborRegister) arborRegister).getEax() + ":"
							+ ((CpuIdArborRegister) arborRegister).getEcx() + ":" + version, arborRegister);
				} else {
					arborRegisterMap.put(arborRegister.getStop() + ":" + arborRegister.getStart() + ":" + version, arborRegister);
				}
			}
		}else{			
			if (arborRegister instanceof CpuIdArborRegister) {
				arborRegisterMap.put(((CpuIdArborRegister) arborRegister).getEax() + ":"
						+ ((CpuIdArborRegister) arborRegister).getEcx(), arborRegister);
			} else {
				arborRegisterMap.put(arborRegister.getStop() + ":" + arborRegister.getStart(), arborRegister);
			}
			
		}
		// Sorting after every add keeps the list ordered for all readers, at the cost of one full
		// sort per insert.
		Collections.sort(arborRegisters, new ArborRegisterComparator());

	}
	
	public void addArborRegisterGroup(ArborRegisterGroup arborRegisterGroup){
		this.arborRegisterGroups.add(arborRegisterGroup);
		// A second group with the same id replaces the map entry, but the list keeps both groups.
		arborRegisterGroupMap.put(arborRegisterGroup.getId(), arborRegisterGroup);
	}
	
	public ArborRegisterGroup getArborRegisterGroup(String name){
		if(arborRegisterGroupMap.containsKey(name)){
			return arborRegisterGroupMap.get(name);
		}else{
			return null;
		}
		
	}
	
	public void addArborVersion(ArborVersion arborVersion){
		this.arborVersions.add(arborVersion);
	}
	
	public void addArborCallout(ArborCallout arborCallout){
		this.arborCallouts.add(arborCallout);
	}
	
	/**
	 * A null or empty version returns the live arborRegisters list itself, so changes made by a
	 * caller affect this object.
	 */
	public List<ArborRegister> getArborRegisters(String version) {
		if(Validator.isNullOrEmpty(version)){
			return arborRegisters;
		}
		
		List<ArborRegister> filteredRegisters = new ArrayList<ArborRegister>();
		
		// Groups by "start:stop", which is the reverse of the "stop:start" order used in
		// arborRegisterMap.
		Map<String, List<ArborRegister>> decodeVersionedMap = createVersionedRegisterMap(arborRegisters);

		for(ArborRegister register : arborRegisters){			
			Integer start = register.getStart();
			Integer stop = register.getStop();
			String key = String.valueOf(start).concat(":").concat(String.valueOf(stop));
			// After a key is handled its entry is set to null, so later registers with the same
			// start/stop reach continue. The output holds at most one register per pair, in the
			// order the pair first appears.
			List<ArborRegister> possibleRegisters = decodeVersionedMap.get(key);
			if(possibleRegisters == null){
				continue;
			}
			
			// A lone register is kept if it has no versions or its versions string contains the
			// requested version.
			if(possibleRegisters.size() == 1){
				if(StringUtils.isEmpty(possibleRegisters.get(0).getVersions())){
					filteredRegisters.add(possibleRegisters.get(0));
				}else if(possibleRegisters.get(0).getVersions().indexOf(version) > -1){
					filteredRegisters.add(possibleRegisters.get(0));
				}
				decodeVersionedMap.put(key, null);
			}else{
				// When there are several candidates, nothing is added unless at least one of them
				// lists the version.
				boolean versionMatch = false;
				for (ArborRegister reg : possibleRegisters) {
					if (reg.getVersions() != null && reg.getVersions().indexOf(version) > -1) {
						versionMatch = true;
						break;
					}
				}

				if (versionMatch) {
					ArborRegister bestMatch = null;
					// Picks the first unversioned candidate it reaches, otherwise the last one
					// that lists the version. For [A, unversioned, "A,B"] with version "A", the
					// unversioned register wins.
					for (ArborRegister reg : possibleRegisters) {
						if (StringUtils.isEmpty(reg.getVersions())) {
							bestMatch = reg;
							break;
						} else if (reg.getVersions().indexOf(version) > -1) {
							bestMatch = reg;
						}
					}
					filteredRegisters.add(bestMatch);
				}

				decodeVersionedMap.put(key, null);

			}
		}
		
		return filteredRegisters;	
	}

	
	private Map<String,List<ArborRegister>> createVersionedRegisterMap(List<ArborRegister> allRegisters) {
		Map<String, List<ArborRegister>> decodeVersionedMap = new HashMap<String, List<ArborRegister>>();
		
		for(ArborRegister decodeReg : allRegisters){
			Integer start = decodeReg.getStart();
			Integer stop = decodeReg.getStop();
			String key = String.valueOf(start).concat(":").concat(String.valueOf(stop));
			List<ArborRegister> registers = decodeVersionedMap.get(key);
			if(registers == null){
				registers = new ArrayList<ArborRegister>();
				decodeVersionedMap.put(key, registers);
			}
			registers.add(decodeReg);
		}
		return decodeVersionedMap;
	}
	
	/**
	 * Spacer-type registers are counted, not returned; each returned register is changed to carry
	 * the number of spacers before it. For [spacer, spacer, R1, spacer, R2], R1 gets 2 and R2 gets
	 * 3. With a version, registers without a versions string are dropped and their spacers are not
	 * counted.
	 */
	public List<ArborRegister> getArborSysViewRegisters(String version) {
		List<ArborRegister> filteredRegisters = new ArrayList<ArborRegister>();
		Integer spacerCount = 0;

		
		if(Validator.isNullOrEmpty(version)){
			for(ArborRegister register : arborRegisters){
				if(register.getType() != null && register.getType().equalsIgnoreCase("spacer")){
					spacerCount++;
				}else{				
					register.setSpacerCount(spacerCount);
					filteredRegisters.add(register);
				}
			}			
		}else{
			for(ArborRegister register : arborRegisters){
				
				if(register.getVersions() != null && register.getVersions().indexOf(version) > -1){
					if(register.getType() != null && register.getType().equalsIgnoreCase("spacer")){
						spacerCount++;
					}else{
						register.setSpacerCount(spacerCount);
						filteredRegisters.add(register);			
					}
				}
			}
		}
		
		return filteredRegisters;	
	}
	
	/**
	 * Returns the first register in sorted order whose address equals the given one, or null for a
	 * null or unmatched address.
	 */
	public ArborRegister getArborRegisterByAddress(Long address) {
		
		ArborRegister register = null;
		
		if(address != null){
			// Get all registers
			List<ArborRegister> allRegisters = this.getArborRegisters();
			for(ArborRegister r : allRegisters){
				if(r.getAddress() != null && r.getAddress().equals(address)){
					register = r;
					break;
				}
			}
		}
		
		return register;
	}

	/**
	 * Casts every register to CpuIdArborRegister, so the list must hold only that type. Among
	 * registers with equal eax and reg: an exact ecx with an empty condition returns at once. A
	 * conditional register whose ecx is at most the requested ecx becomes the fallback, and the
	 * last such one wins. When decodeDescriptorCreation is false, an ecx of -1 is taken. A null
	 * ecx on either side takes the last eax match.
	 */
	public ArborRegister getCpuIdRegister(BigInteger eax, BigInteger ecx, String reg, boolean decodeDescriptorCreation) { 
			
		ArborRegister register = null;
		CpuIdArborRegister potentialRegister = null;
		
		if(eax != null){
			// Get all registers
			List<ArborRegister> allRegisters = this.getArborRegisters();
      
			for (ArborRegister r : allRegisters) {
				CpuIdArborRegister cpuR = (CpuIdArborRegister) r;
				if (cpuR.getEax() != null && cpuR.getEax().longValue() == eax.longValue() && cpuR.getReg().equals(reg)) {
					
					if (ecx != null && cpuR.getEcx() != null) {
						// getEcxCondition must not be null here, because its length is read on
						// every branch.
						if (cpuR.getEcx().equals(ecx) && cpuR.getEcxCondition().length() == 0) {
							// Exact match - get out of here
							register = r;
							break;
						} else if(cpuR.getEcxCondition().length() > 0){
							if ( ecx.compareTo(cpuR.getEcx()) >= 0) {
								potentialRegister = cpuR;
							}
						} else if (!decodeDescriptorCreation){
							if(cpuR.getEcx().longValue() == -1L){
								register = r;
							}
						}
					} else {
						register = r;
					}

				}			
			}
		}
		
		// Builds a new register for the requested leaf from the conditional fallback. Example: a
		// fallback with ecx 4 named "Leaf 4+" and a requested ecx of 6 gives "Leaf 6". ecx is
		// non-null here, because a fallback is only recorded when both ecx values exist.
		if (register == null && potentialRegister != null) {
			CpuIdArborRegister newRegister = new CpuIdArborRegister(eax, ecx);

			newRegister.setEcxCondition(potentialRegister.getEcxCondition());
			newRegister.setReg(potentialRegister.getReg());

			String name = potentialRegister.getName();
			name = name.replace((potentialRegister.getEcx().toString() + "+"), ecx.toString());

			newRegister.setName(name);

			newRegister.setDescription(potentialRegister.getDescription());
			newRegister.setAbbreviation(potentialRegister.getAbbreviation());

			newRegister.setScope(potentialRegister.getScope());
			newRegister.setDescriptionScript(potentialRegister.getDescriptionScript());
			newRegister.setFieldMaps(potentialRegister.getFieldMaps());			
			
			register = newRegister;
		}
		
		return register;
	}

	/**
	 * Has no break, so when several ids match case-insensitively the last one in list order is
	 * returned; an empty id returns null.
	 */
	public ArborRegister getArborRegisterById(String id) {
		ArborRegister register = null;
		
		if(!StringUtils.isEmpty(id)){
			// Get all registers
			List<ArborRegister> allRegisters = this.getArborRegisters();
			for(ArborRegister r : allRegisters){
				if(id.equalsIgnoreCase(r.getId())){
					register = r;
				}
			}
		}

		return register;
	}


	public List<ArborCallout> getArborCallouts() {
		return arborCallouts;
	}
	
	/**
	 * A callout with no versions string is only returned when no version is given.
	 */
	public List<ArborCallout> getArborCallouts(String version){
		if(Validator.isNullOrEmpty(version)){
			return this.arborCallouts;
		}else{			
			List<ArborCallout> filteredCallouts = new ArrayList<ArborCallout>();
			for(ArborCallout callout : arborCallouts){
				if(callout.getVersions() != null && callout.getVersions().indexOf(version) > -1){
					filteredCallouts.add(callout);
				}			
			}			
			return filteredCallouts;
		}
	}

	public List<ArborRegisterGroup> getArborRegisterGroups() {
		return arborRegisterGroups;
	}

	/**
	 * registerKey must already be in the map's form, "stop:start" or "eax:ecx"; the version is
	 * appended here.
	 */
	public ArborRegister getArborRegister(String registerKey, String version) {
		
		if(!Validator.isNullOrEmpty(version)){
			 registerKey += ":" + version;
		}
		
		if(arborRegisterMap.containsKey(registerKey)){
			return arborRegisterMap.get(registerKey);
		}else{
			return null;
		}		
	}
	
	public ArborRegister getArborRegister(String registerStart, String registerStop, String version) {
		
		// Stop comes first to match the keys written by addArborRegister.
		String registerKey = registerStop + ":" + registerStart;
		if(!Validator.isNullOrEmpty(version)){
			registerKey += ":" + version;
		}
		
		if(arborRegisterMap.containsKey(registerKey)){
			return arborRegisterMap.get(registerKey);
		}else{
			return null;
		}		
	}

	public List<ArborVersion> getArborVersions() {
		return arborVersions;
	}
	
}
