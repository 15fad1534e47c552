/*
 * Contract for an activation reply made of six string properties, each read and replaced through a
 * getter and setter pair; CloudActivation implements it.
 */
package com.rentalor.arbor.services.remote;

public interface Activation {
	String getResult();
	void setResult(String result);
	String getDetails();
	void setDetails(String details);
	String getTrialDaysLeft();
	void setTrialDaysLeft(String trialDaysLeft);
	String getFeatureList();
	void setFeatureList(String featureList);
	String getEmailAddress();
	void setEmailAddress(String emailAddress);
	String getParameter();
	void setParameter(String parameter);
}
