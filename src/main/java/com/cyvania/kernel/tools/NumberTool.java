/*
 * A tool class that declares no members.
 */
package com.cyvania.kernel.tools;

public class NumberTool {
}
