package com.oracle.cie.gdr.dao.inv;

import java.util.ArrayList;
import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The members of a group element, as a list to which a comparison adds what it found in the other
 * Oracle home only: adding a member also adds (a copy of) its element to the group.
 */
class GroupList<W extends AbstractDataHandlerWrapper> extends ArrayList<W>
{
   private static final long serialVersionUID = 1L;

   /**
    * Transient, so only the members are serialized; a deserialized list has no group element to
    * write into.
    */
   private final transient IDataHandler _group;
   private final String _memberName;

   /**
    * @param group the group's element
    * @param memberName the local name of the members' elements
    * @param members the group's members
    */
   GroupList(IDataHandler group, String memberName, List<W> members)
   {
      // The members are copied into this list, so later changes to the passed list do not reach
      // it.
      super(members);
      _group = group;
      _memberName = memberName;
   }

   /**
    * Adds the member to the list and its element to the group.
    */
   @Override
   public boolean add(W member)
   {
      // The element joins the group before the member joins the list. If adding the element
      // throws, the list is unchanged.
      _group.addComplexValue(_memberName, member.getDataHandler());
      return super.add(member);
   }
}
