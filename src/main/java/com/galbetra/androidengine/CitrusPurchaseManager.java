/*
 * Collects product ID strings in a lazily created static list and combines two Base64 inputs by
 * byte-wise XOR, returning raw bytes, a string in the platform charset, or Base64 text.
 */
package com.galbetra.androidengine;

import android.util.Base64;

import java.util.Vector;

public class CitrusPurchaseManager
{
	private static Vector<String> products = null;
	
	public static void Open()
	{
	}
	
	public static void AddProductID(String ProductID)
	{
		if (products == null)
			{ products = new Vector<String>(); }
		products.add(ProductID);
	}
	
	public static void TestProducts(boolean bRestore)
	{
	}
	
	public static int BuyProductID(String ProductID)
	{
		return -1;
	}
	
	public static int IsBusy()
	{
		return 0;
	}
	
	/**
	 * Decodes both inputs with default flags and XORs them position by position, for example 0x0F
	 * ^ 0x3C = 0x33. The output length follows in1, so in2 must decode to at least that many
	 * bytes.
	 */
	public static byte[] TwiddleBytes(String in1, String in2)
	{
		byte[] b_in1 = Base64.decode(in1, 0);
		int len = b_in1.length;
		byte[] b_in2 = Base64.decode(in2, 0);
		byte[] b_out = new byte[len];
		for (int i=0; i<len; ++i)
		{
			int out = ((int)b_in1[i])^((int)b_in2[i]);
			b_out[i] = (byte)out;
		}
		return b_out;
	}
	
    public static String TwiddleStrings(String in1, String in2)
    {
		return new String(TwiddleBytes(in1, in2));
	}
	
    public static String TwiddleBase64(String in1, String in2)
    {
		return Base64.encodeToString(TwiddleBytes(in1, in2), 0);
	}
}
