/*
 * Holds one user's PrefPersonal and a PrefGlobal object; the global one is written and read
 * through the setPrefCustomer and getPrefCustomer pair.
 */
package com.fentenia.data;

import java.io.Serializable;

public class Preferences implements Serializable
{
	private PrefPersonal _prefPersonal;
	private PrefGlobal _prefGlobal;

	public void setPrefPersonal(PrefPersonal prefPersonal)
	{
		_prefPersonal = prefPersonal;
	}

	public PrefPersonal getPrefPersonal()
	{
		return _prefPersonal;
	}

	public void setPrefCustomer(PrefGlobal prefGlobal)
	{
		_prefGlobal = prefGlobal;
	}

	public PrefGlobal getPrefCustomer()
	{
		return _prefGlobal;
	}
}
