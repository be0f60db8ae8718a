/*
 * Holds four double and three short values that Gson maps to and from JSON: parse turns text into
 * an instance, and toJson writes it back as pretty-printed JSON. The fields are boxed, so any key
 * missing from the parsed JSON leaves that field null until its setter runs.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.utility.crypto.CipherKey2;

public class MeasurementData {
	private Double alpha;
	private Short beta;
	private Double gamma;
	private Double delta;
	private Short epsilon;
	private Double zeta;
	private Short eta;

	/**
	 * Gson fills the fields by reflection, so JSON keys must match the field names; null or empty
	 * input returns null rather than an instance, and a JsonSyntaxException is rethrown as a
	 * checked Exception with a message from SignCmdResponse.decodeText.
	 */
	public static MeasurementData parse(String json) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, MeasurementData.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(SignCmdResponse.decodeText(""));
		}
	}

	/**
	 * Unboxing throws NullPointerException when alpha was never set by JSON or setAlpha; the other
	 * getters share this precondition for their own fields.
	 */
	public double getAlpha() {
		return this.alpha.doubleValue();
	}

	public double getDelta() {
		return this.delta.doubleValue();
	}

	public double getZeta() {
		return this.zeta.doubleValue();
	}

	@Override
	public String toString() {
		// The fields are joined between decoded labels in the order delta, zeta, gamma, beta,
		// epsilon, eta; a null field prints as "null" here instead of throwing.
		return CipherKey2.decodeString("") + this.delta + SignCmdResponse.decodeText("")
				+ this.zeta + CipherKey2.decodeString("")
				+ this.gamma + SignCmdResponse.decodeText("")
				+ this.beta + CipherKey2.decodeString("") + this.epsilon
				+ SignCmdResponse.decodeText("") + this.eta
				+ CipherKey2.decodeString("");
	}

	public short getEpsilon() {
		return this.epsilon;
	}

	public short getBeta() {
		return this.beta;
	}

	public void setZeta(double zeta) {
		this.zeta = Double.valueOf(zeta);
	}

	public void setDelta(double delta) {
		this.delta = Double.valueOf(delta);
	}

	public void setGamma(double gamma) {
		this.gamma = Double.valueOf(gamma);
	}

	public short getEta() {
		return this.eta;
	}

	public void setBeta(short beta) {
		this.beta = Short.valueOf(beta);
	}

	public void setEpsilon(short epsilon) {
		this.epsilon = Short.valueOf(epsilon);
	}

	public void setEta(short eta) {
		this.eta = Short.valueOf(eta);
	}

	public double getGamma() {
		return this.gamma.doubleValue();
	}

	public void setAlpha(double alpha) {
		this.alpha = Double.valueOf(alpha);
	}

	/**
	 * A new pretty-printing Gson is built on each call, and by Gson's default any null field is
	 * left out of the output.
	 */
	public String toJson() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
