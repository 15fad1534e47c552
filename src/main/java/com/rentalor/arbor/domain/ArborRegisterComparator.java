/*
 * Orders registers for sorting: CpuIdArborRegister instances by Eax and then by Ecx, with a null
 * Ecx sorting after any non-null one, and all other registers by start bit. The branch is chosen
 * from the first argument alone, so both arguments must be of the same kind.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Comparator;

public class ArborRegisterComparator implements Comparator, Serializable {
    public int compare(Object r1, Object r2){
	if (r1 instanceof CpuIdArborRegister) {
	    BigInteger reg1Eax = ((CpuIdArborRegister)r1).getEax();
	    BigInteger reg1Ecx = ((CpuIdArborRegister)r1).getEcx();
	    BigInteger reg2Eax = ((CpuIdArborRegister)r2).getEax();
	    BigInteger reg2Ecx = ((CpuIdArborRegister)r2).getEcx();
	    
	    // Example: equal Eax values with Ecx 2 on the left and null on the right return -1,
	    // placing the null-Ecx register last.
	    if (reg1Eax.compareTo(reg2Eax) > 0)
		return 1;
	    else if (reg2Eax.compareTo(reg1Eax) > 0)
		return -1;
	    else if (reg1Ecx == null && reg2Ecx == null)
		return 0;
	    else if (reg1Ecx == null)
		return 1;
	    else if (reg2Ecx == null)
		return -1;
	    else if (reg1Ecx.compareTo(reg2Ecx) > 0)
		return 1;
	    else if (reg2Ecx.compareTo(reg1Ecx) > 0)
		return -1;
	    else
		return 0;
	} else {
	    Integer reg1Start = ((ArborRegister)r1).getStart();
	    Integer reg2Start = ((ArborRegister)r2).getStart();
	    
	    if (reg1Start > reg2Start)
		return 1;
	    else if (reg2Start > reg1Start)
		return -1;
	    else
		return 0;
	}
    }
}
