/*
 * Prints "-00000060" for "  -  0,60 ", since non-digits are dropped and the leading minus is
 * applied, then "0123456789" and "012345678".
 */
package Evterex;

public class X1 {

	public static void main(String[] args) {
		String s="  -  0,60 ";
		int st=s.trim().startsWith("-") ? -1 : 1;
		System.out.println(String.format("%+09d", Integer.parseInt(s.trim().replaceAll("\\D+", ""))*st));
		String s2="0123456789";
		System.out.println(s2.substring(0, s2.length()));
		System.out.println(s2.substring(0, s2.length()-1));
	}
}
