/* Stand-in for the compat library's base activity, which no registry here serves. */
package a.b.c;

public class e extends android.app.Activity {}
