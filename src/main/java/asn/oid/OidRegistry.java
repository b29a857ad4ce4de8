/*
 * Declares a fixed tree of object identifiers under one root arc, as interface constants that code
 * refers to by name. Each constant is derived from an earlier one with branch, passing a dotted
 * suffix, so a parent must be declared before its children. Each name spells the arcs passed to
 * branch along its chain from _ROOT, with dots turned into underscores.
 */
package asn.oid;

import asn1.ObjectIdentifier;

public interface OidRegistry {

    /**
     * Interface fields are implicitly public static final, so these objects are created once, when
     * the interface is initialized.
     */
    ObjectIdentifier _ROOT=new ObjectIdentifier("1.3.6.1.4.1.22554");

    ObjectIdentifier _1=_ROOT.branch("1");
    ObjectIdentifier _1_1=_1.branch("1");
    /**
     * There is no _1_2 constant; the suffix passed here carries both remaining arcs at once.
     */
    ObjectIdentifier _1_2_1 = _1.branch("2.1");
    ObjectIdentifier _1_2_2=_1.branch("2.2");
    ObjectIdentifier _1_2_3=_1.branch("2.3");
    ObjectIdentifier _1_2_4=_1.branch("2.4");

    ObjectIdentifier _1_1_1=_1_1.branch("1");
    ObjectIdentifier _1_1_2=_1_1.branch("2");
    ObjectIdentifier _1_2_1_1=_1_2_1.branch("1");
    ObjectIdentifier _1_2_1_2=_1_2_1.branch("2");
    /**
     * For example, this one is _ROOT branched by 1, then 1, then 2, then 1.2.
     */
    ObjectIdentifier _1_1_2_1_2=_1_1_2.branch("1.2");
    ObjectIdentifier _1_1_2_1_22=_1_1_2.branch("1.22");
    ObjectIdentifier _1_1_2_1_42=_1_1_2.branch("1.42");
    ObjectIdentifier _1_2_1_2_1_2=_1_2_1_2.branch("1.2");
    ObjectIdentifier _1_2_1_2_1_22=_1_2_1_2.branch("1.22");
    ObjectIdentifier _1_2_1_2_1_42=_1_2_1_2.branch("1.42");


    ObjectIdentifier _2 = _ROOT.branch("2");
    ObjectIdentifier _2_1 = _2.branch("1");
    ObjectIdentifier _2_1_1 = _2_1.branch("1");
    ObjectIdentifier _2_1_2 = _2_1.branch("2");
    ObjectIdentifier _2_1_3 = _2_1.branch("3");
    ObjectIdentifier _2_2 = _2.branch("2");
    ObjectIdentifier _2_2_1 = _2_2.branch("1");
    ObjectIdentifier _2_2_2 = _2_2.branch("2");
    ObjectIdentifier _2_2_3 = _2_2.branch("3");
    ObjectIdentifier _2_2_4 = _2_2.branch("4");
    ObjectIdentifier _2_2_5 = _2_2.branch("5");
    ObjectIdentifier _2_2_6 = _2_2.branch("6");
    ObjectIdentifier _2_2_7 = _2_2.branch("7");
    ObjectIdentifier _2_2_8 = _2_2.branch("8");
    ObjectIdentifier _2_3 = _2.branch("3");
    ObjectIdentifier _2_3_1 = _2_3.branch("1");
    ObjectIdentifier _2_3_2 = _2_3.branch("2");
    ObjectIdentifier _2_3_3 = _2_3.branch("3");
    ObjectIdentifier _2_3_4 = _2_3.branch("4");
    ObjectIdentifier _2_3_5 = _2_3.branch("5");
    ObjectIdentifier _2_3_6 = _2_3.branch("6");
    ObjectIdentifier _2_3_7 = _2_3.branch("7");
    ObjectIdentifier _2_3_8 = _2_3.branch("8");

    /**
     * The names ending in an underscore are aliases: they hold the same objects as the constants
     * without it, not new branches.
     */
    ObjectIdentifier _2_2_1_ = _2_2_1;
    ObjectIdentifier _2_2_2_ = _2_2_2;
    ObjectIdentifier _2_2_3_ = _2_2_3;
    ObjectIdentifier _2_2_4_ = _2_2_4;
    ObjectIdentifier _2_3_1_ = _2_3_1;
    ObjectIdentifier _2_3_2_ = _2_3_2;
    ObjectIdentifier _2_3_7_ = _2_3_7;
    ObjectIdentifier _2_3_8_ = _2_3_8;

    ObjectIdentifier _2_4=_2.branch("4");
    ObjectIdentifier _2_4_1 = _2_4.branch("1");
    ObjectIdentifier _2_4_2 = _2_4.branch("2");
    ObjectIdentifier _2_4_3 = _2_4.branch("3");
    ObjectIdentifier _2_4_4 = _2_4.branch("4");
    ObjectIdentifier _2_4_5 = _2_4.branch("5");
    ObjectIdentifier _2_4_11 = _2_4.branch("11");
    ObjectIdentifier _2_4_12 = _2_4.branch("12");




    ObjectIdentifier _3 = _ROOT.branch("3");
    ObjectIdentifier _3_1 = _3.branch("1");
    ObjectIdentifier _4 = _ROOT.branch("4");
    ObjectIdentifier _4_1 = _4.branch("1");




}
