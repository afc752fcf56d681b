/*
 * Represents one element as a tag name, text, attribute map and list of child elements, so
 * instances nest into a tree; attribute reads go through getAttribVal.
 */
package com.cyvania.kernel.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class SaTag
{
    public String strTag = "";
    public String strText = "";
    public HashMap<String, String> hmAttribs = null;
    public ArrayList<SaTag> listSubTags = null;

    public SaTag()
    {

    }

    public SaTag(String strTag, String strText)
    {
        this.strTag = strTag;
        this.strText = strText;
    }

    public String getAttribVal(String strAttribCode)
    {
        String strAttribVal = "";
        try
        {
            // A key missing from the map gives null, while a null map throws, is caught here and
            // gives an empty string.
            strAttribVal = hmAttribs.get(strAttribCode);
        } catch (Exception e)
        {
            e.printStackTrace();
            strAttribVal = "";
        }

        return strAttribVal;
    }
}
