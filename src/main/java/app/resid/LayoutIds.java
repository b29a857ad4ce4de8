package app.resid;

/**
 * Abstract holder read only through its non-final static fields. Since none is a compile-time
 * constant, callers pick up any reassignment on their next read.
 */
public abstract class LayoutIds {
    /**
     * Field numbering does not follow value order. The fields come in interleaved groups: threes
     * through layout30, twos through layout62, then threes again through layout140. Inside a group
     * values climb, and each group restarts lower. For example, layout4 = 2131231012 is only 2
     * above layout1, while layout3 = 2131231477.
     */
    public static int layout1 = 2131231010;
    public static int layout2 = 2131231130;
    public static int layout3 = 2131231477;
    public static int layout4 = 2131231012;
    public static int layout5 = 2131231164;
    public static int layout6 = 2131231479;
    public static int layout7 = 2131231013;
    public static int layout8 = 2131231189;
    public static int layout9 = 2131231480;
    public static int layout10 = 2131231015;
    public static int layout11 = 2131231192;
    public static int layout12 = 2131231482;
    public static int layout13 = 2131231020;
    public static int layout14 = 2131231193;
    public static int layout15 = 2131231484;
    public static int layout16 = 2131231021;
    public static int layout17 = 2131231194;
    public static int layout18 = 2131231503;
    public static int layout19 = 2131231036;
    public static int layout20 = 2131231208;
    public static int layout21 = 2131231508;
    public static int layout22 = 2131231037;
    public static int layout23 = 2131231210;
    public static int layout24 = 2131231509;
    public static int layout25 = 2131231038;
    public static int layout26 = 2131231214;
    public static int layout27 = 2131231510;
    public static int layout28 = 2131231041;
    public static int layout29 = 2131231221;
    public static int layout30 = 2131231528;
    /**
     * From here to layout62 the groups shrink to pairs, e.g. layout31 = 2131231044 and layout32 =
     * 2131231226.
     */
    public static int layout31 = 2131231044;
    public static int layout32 = 2131231226;
    public static int layout33 = 2131231045;
    public static int layout34 = 2131231229;
    public static int layout35 = 2131231046;
    public static int layout36 = 2131231230;
    public static int layout37 = 2131231047;
    public static int layout38 = 2131231231;
    public static int layout39 = 2131231048;
    public static int layout40 = 2131231232;
    public static int layout41 = 2131231052;
    public static int layout42 = 2131231238;
    public static int layout43 = 2131231054;
    public static int layout44 = 2131231259;
    public static int layout45 = 2131231057;
    public static int layout46 = 2131231265;
    public static int layout47 = 2131231058;
    public static int layout48 = 2131231290;
    public static int layout49 = 2131231059;
    public static int layout50 = 2131231297;
    public static int layout51 = 2131231060;
    public static int layout52 = 2131231302;
    public static int layout53 = 2131231061;
    public static int layout54 = 2131231303;
    public static int layout55 = 2131231062;
    public static int layout56 = 2131231313;
    public static int layout57 = 2131231064;
    public static int layout58 = 2131231314;
    public static int layout59 = 2131231066;
    public static int layout60 = 2131231316;
    public static int layout61 = 2131231067;
    public static int layout62 = 2131231319;
    /**
     * The smallest value in the class is here, not in the first field: layout63 = 2131230842 is
     * 168 below layout1 = 2131231010. Triples resume from this field.
     */
    public static int layout63 = 2131230842;
    public static int layout64 = 2131231068;
    public static int layout65 = 2131231320;
    public static int layout66 = 2131230848;
    public static int layout67 = 2131231069;
    public static int layout68 = 2131231321;
    public static int layout69 = 2131230884;
    public static int layout70 = 2131231070;
    public static int layout71 = 2131231332;
    public static int layout72 = 2131230885;
    public static int layout73 = 2131231072;
    public static int layout74 = 2131231333;
    public static int layout75 = 2131230888;
    public static int layout76 = 2131231073;
    public static int layout77 = 2131231337;
    public static int layout78 = 2131230890;
    public static int layout79 = 2131231075;
    public static int layout80 = 2131231339;
    public static int layout81 = 2131230894;
    public static int layout82 = 2131231077;
    public static int layout83 = 2131231340;
    public static int layout84 = 2131230899;
    public static int layout85 = 2131231078;
    public static int layout86 = 2131231346;
    public static int layout87 = 2131230900;
    public static int layout88 = 2131231079;
    public static int layout89 = 2131231348;
    public static int layout90 = 2131230905;
    public static int layout91 = 2131231084;
    public static int layout92 = 2131231349;
    public static int layout93 = 2131230907;
    public static int layout94 = 2131231085;
    public static int layout95 = 2131231361;
    public static int layout96 = 2131230909;
    public static int layout97 = 2131231092;
    public static int layout98 = 2131231362;
    public static int layout99 = 2131230919;
    public static int layout100 = 2131231093;
    public static int layout101 = 2131231364;
    public static int layout102 = 2131230924;
    public static int layout103 = 2131231095;
    public static int layout104 = 2131231365;
    public static int layout105 = 2131230926;
    public static int layout106 = 2131231099;
    public static int layout107 = 2131231366;
    public static int layout108 = 2131230929;
    public static int layout109 = 2131231100;
    public static int layout110 = 2131231367;
    public static int layout111 = 2131230931;
    public static int layout112 = 2131231101;
    public static int layout113 = 2131231369;
    public static int layout114 = 2131230948;
    public static int layout115 = 2131231103;
    public static int layout116 = 2131231370;
    public static int layout117 = 2131230979;
    public static int layout118 = 2131231104;
    public static int layout119 = 2131231373;
    public static int layout120 = 2131230980;
    public static int layout121 = 2131231111;
    public static int layout122 = 2131231377;
    public static int layout123 = 2131230984;
    public static int layout124 = 2131231114;
    public static int layout125 = 2131231460;
    public static int layout126 = 2131230992;
    public static int layout127 = 2131231117;
    public static int layout128 = 2131231463;
    public static int layout129 = 2131230993;
    public static int layout130 = 2131231118;
    public static int layout131 = 2131231464;
    public static int layout132 = 2131230994;
    public static int layout133 = 2131231119;
    public static int layout134 = 2131231468;
    public static int layout135 = 2131230995;
    public static int layout136 = 2131231120;
    public static int layout137 = 2131231472;
    public static int layout138 = 2131231007;
    public static int layout139 = 2131231122;
    /**
     * Ends the last triple. Its value 2131231475 is still below layout3 = 2131231477, so the final
     * field is not the largest.
     */
    public static int layout140 = 2131231475;
}
