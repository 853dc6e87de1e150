package com.zalnebex.batchxslt;

/*
 * The part of the BatchXSLT program that the license classes call: its main frame.
 */
public class BatchXSLT
{
	/**
	 * Loading this class loads mainXSLTFrame, whose static block sets the License Server URL.
	 */
	public static mainXSLTFrame g_mainXSLTFrame = new mainXSLTFrame();
}
