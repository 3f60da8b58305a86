/*
 * A read's result that cannot be changed: EPC hex text and a Boolean tamper state that may be
 * null, so callers must check for null before unboxing it.
 */
package com.rscja.deviceapi.entity;

/**
 * A tag that a UHF read returned.
 */
public class UHFTAGInfo {
	private final String epc;
	private final Boolean tamper;

	/**
	 * @param epc the EPC as hex text
	 * @param tamper whether the tag reports tampering; null when the read did not ask for it
	 */
	public UHFTAGInfo(String epc, Boolean tamper) {
		this.epc = epc;
		this.tamper = tamper;
	}

	public String getEPC() {
		return epc;
	}

	/**
	 * @return true when tampered, false when intact, null from a plain EPC read
	 */
	public Boolean getTamper() {
		return tamper;
	}
}
