package com.fenbetix.util;

/**
 * A tree node with ordered children: a parent, a first child and a next sibling.
 */
public class CTreeNode
{
    protected CTreeNode parent;
    protected CTreeNode firstChild;
    protected CTreeNode nextSibling;
    protected int childCount;

    public CTreeNode getFirstChild()
    {
        return firstChild;
    }

    public CTreeNode getNextSibling()
    {
        return nextSibling;
    }

    public int getChildNodeCount()
    {
        return childCount;
    }

    /** Inserts child right after prev, or first when prev is null. */
    protected void insertChild(CTreeNode prev, CTreeNode child)
    {
        child.parent = this;
        if (prev == null)
        {
            child.nextSibling = firstChild;
            firstChild = child;
        }
        else
        {
            child.nextSibling = prev.nextSibling;
            prev.nextSibling = child;
        }
        childCount++;
    }

    /** Unlinks child from this node's children. */
    protected void removeChild(CTreeNode child)
    {
        CTreeNode prev = null;
        for (CTreeNode n = firstChild; n != null; prev = n, n = n.nextSibling)
        {
            if (n != child) continue;
            if (prev == null) firstChild = n.nextSibling;
            else prev.nextSibling = n.nextSibling;
            n.parent = null;
            n.nextSibling = null;
            childCount--;
            return;
        }
    }
}
