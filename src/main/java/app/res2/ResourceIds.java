/*
 * Provides shared lookup data for reading styled view attributes: about four hundred int values
 * used as positions, followed by more than a hundred int arrays of attribute ids. No method runs
 * here. Callers read fields by name, and the first read or write of any field initializes the
 * class. Initialization runs every initializer in textual order, so all arrays are allocated at
 * once. No field is final, so any code can reassign a value or overwrite an array element, and
 * every later reader sees the change. A position value only means something against an array long
 * enough to hold it, and it keeps pointing at the same id only while that array keeps its order.
 */
package app.res2;

/**
 * Attribute index constants and attribute id arrays used when reading styled view attributes.
 */
public abstract class ResourceIds {

    /**
     * Each value below is a plain public static int, not a constant variable, because it lacks
     * final. The compiler therefore does not copy it into calling classes, and every read fetches
     * the field's current value. It also cannot serve as a case label in a switch. The hexadecimal
     * form changes nothing: 0x0000000F is simply 15.
     */
    public static int value_A0 = 0x0000000F;
    public static int value_A1 = 0x00000027;
    public static int value_A3 = 0x00000005;
    public static int value_A4 = 0x00000001;
    /**
     * value_A5 and value_A6 both hold 7 but are separate fields. Assigning a new number to one
     * leaves the other at 7, so code that relies on the two matching must update both.
     */
    public static int value_A5 = 0x00000007;
    public static int value_A6 = 0x00000007;
    public static int value_A7 = 0x00000014;
    /**
     * 0x0000001C is 28, the last valid position in a 29-entry array such as ids_a. Any value of 29
     * or more read against that array throws ArrayIndexOutOfBoundsException.
     */
    public static int value_A8 = 0x0000001C;
    public static int value_B0 = 0x00000010;
    public static int value_B1 = 0x00000028;
    /**
     * Zero, held here and by many other fields, names the first position of an array. It is out of
     * range only for a zero-length array such as ids_d or ids_z, where reading it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int value_B2 = 0x00000000;
    public static int value_B3 = 0x00000006;
    public static int value_B4 = 0x00000002;
    public static int value_B5 = 0x00000008;
    public static int value_B6 = 0x00000008;
    public static int value_B7 = 0x00000015;
    public static int value_B8 = 0x0000001D;
    public static int value_C0 = 0x00000011;
    public static int value_C1 = 0x00000029;
    public static int value_C2 = 0x00000001;
    public static int value_C4 = 0x00000003;
    public static int value_C5 = 0x00000009;
    public static int value_C6 = 0x00000009;
    public static int value_C7 = 0x00000016;
    public static int value_C8 = 0x0000001E;
    public static int value_D0 = 0x00000012;
    public static int value_D3 = 0x00000000;
    public static int value_D4 = 0x00000004;
    public static int value_D5 = 0x0000000A;
    public static int value_D7 = 0x00000017;
    public static int value_D8 = 0x0000001F;
    public static int value_E0 = 0x00000013;
    public static int value_E2 = 0x00000000;
    public static int value_E3 = 0x00000001;
    public static int value_E4 = 0x00000006;
    public static int value_E5 = 0x0000000B;
    public static int value_E7 = 0x00000018;
    public static int value_E8 = 0x00000020;
    public static int value_F0 = 0x00000014;
    public static int value_F2 = 0x00000001;
    public static int value_F3 = 0x00000002;
    public static int value_F4 = 0x00000007;
    public static int value_F5 = 0x0000000C;
    public static int value_F6 = 0x00000002;
    public static int value_F7 = 0x00000019;
    public static int value_F8 = 0x00000021;
    /**
     * Names with a single letter start here, and value_G is 0. The following single letters count
     * upward by one (value_H 1, value_I 2, value_J 3, value_K 4), but the suffixed names around
     * them follow other sequences. No value can be inferred from a name's neighbours.
     */
    public static int value_G = 0x00000000;
    public static int value_G0 = 0x00000015;
    public static int value_G1 = 0x00000000;
    public static int value_G2 = 0x00000002;
    public static int value_G3 = 0x00000003;
    public static int value_G4 = 0x00000008;
    public static int value_G5 = 0x0000000D;
    public static int value_G6 = 0x00000003;
    public static int value_G7 = 0x0000001A;
    public static int value_G8 = 0x00000022;
    public static int value_H = 0x00000001;
    public static int value_H0 = 0x00000017;
    public static int value_H1 = 0x00000001;
    public static int value_H2 = 0x00000003;
    public static int value_H3 = 0x00000004;
    public static int value_H4 = 0x00000009;
    public static int value_H5 = 0x0000000E;
    public static int value_H6 = 0x00000004;
    public static int value_H8 = 0x00000023;
    public static int value_I = 0x00000002;
    public static int value_I2 = 0x00000004;
    public static int value_I3 = 0x00000005;
    public static int value_I4 = 0x0000000A;
    public static int value_I5 = 0x0000000F;
    public static int value_I6 = 0x00000005;
    public static int value_I7 = 0x00000000;
    /**
     * Values do not rise with the name: value_I6 is 5, value_I7 drops to 0, and value_I8 is 0x24,
     * which is 36.
     */
    public static int value_I8 = 0x00000024;
    public static int value_J = 0x00000003;
    public static int value_J1 = 0x00000000;
    public static int value_J2 = 0x00000005;
    public static int value_J3 = 0x00000006;
    public static int value_J5 = 0x00000010;
    public static int value_J6 = 0x00000006;
    public static int value_J7 = 0x00000001;
    public static int value_J8 = 0x00000025;
    public static int value_K = 0x00000004;
    public static int value_K1 = 0x00000001;
    public static int value_K2 = 0x00000006;
    public static int value_K3 = 0x00000007;
    public static int value_K5 = 0x00000011;
    public static int value_K7 = 0x00000002;
    public static int value_K8 = 0x00000026;
    public static int value_L = 0x00000005;
    public static int value_L1 = 0x00000002;
    public static int value_L2 = 0x00000007;
    public static int value_L3 = 0x00000008;
    public static int value_L5 = 0x00000012;
    public static int value_L7 = 0x00000003;
    public static int value_L8 = 0x00000027;
    public static int value_M = 0x00000006;
    public static int value_M0 = 0x00000000;
    public static int value_M2 = 0x00000008;
    public static int value_M3 = 0x00000009;
    public static int value_M4 = 0x00000000;
    public static int value_M5 = 0x00000013;
    public static int value_M7 = 0x00000004;
    public static int value_M8 = 0x00000028;
    public static int value_N = 0x00000007;
    public static int value_N1 = 0x00000000;
    public static int value_N2 = 0x00000009;
    public static int value_N3 = 0x0000000A;
    public static int value_N4 = 0x00000001;
    public static int value_N5 = 0x00000014;
    public static int value_N6 = 0x00000000;
    public static int value_N7 = 0x00000005;
    public static int value_N8 = 0x00000029;
    public static int value_O = 0x00000008;
    public static int value_O1 = 0x00000001;
    public static int value_O2 = 0x0000000A;
    public static int value_O3 = 0x0000000B;
    public static int value_O5 = 0x00000015;
    public static int value_O6 = 0x00000001;
    public static int value_O7 = 0x00000006;
    public static int value_O8 = 0x0000002A;
    public static int value_P = 0x00000009;
    public static int value_P0 = 0x00000000;
    public static int value_P1 = 0x00000002;
    public static int value_P2 = 0x0000000B;
    public static int value_P3 = 0x0000000C;
    public static int value_P4 = 0x00000000;
    public static int value_P5 = 0x00000016;
    public static int value_P6 = 0x00000002;
    public static int value_P7 = 0x00000007;
    public static int value_P8 = 0x0000002B;
    public static int value_Q = 0x0000000A;
    public static int value_Q0 = 0x00000001;
    public static int value_Q1 = 0x00000003;
    public static int value_Q2 = 0x0000000C;
    public static int value_Q3 = 0x0000000D;
    public static int value_Q4 = 0x00000001;
    public static int value_Q5 = 0x00000017;
    public static int value_Q6 = 0x00000003;
    public static int value_Q7 = 0x00000008;
    public static int value_Q8 = 0x0000002C;
    public static int value_R = 0x0000000B;
    public static int value_R0 = 0x00000003;
    public static int value_R1 = 0x00000004;
    /**
     * value_R2 is 0x0F (15) while value_R3 is 0x0E (14), so even within one letter the digit
     * suffix does not order the values. Compare the numbers themselves, not the names, when
     * reasoning about which positions a set of fields covers.
     */
    public static int value_R2 = 0x0000000F;
    public static int value_R3 = 0x0000000E;
    public static int value_R5 = 0x00000018;
    public static int value_R6 = 0x00000004;
    public static int value_R7 = 0x00000009;
    public static int value_R8 = 0x0000002D;
    public static int value_S = 0x0000000C;
    public static int value_S0 = 0x00000004;
    public static int value_S1 = 0x00000005;
    public static int value_S2 = 0x00000010;
    public static int value_S3 = 0x0000000F;
    public static int value_S5 = 0x00000019;
    public static int value_S6 = 0x00000005;
    public static int value_S7 = 0x0000000A;
    public static int value_S8 = 0x0000002E;
    public static int value_T = 0x0000000D;
    public static int value_T0 = 0x00000005;
    public static int value_T1 = 0x00000006;
    public static int value_T3 = 0x00000010;
    public static int value_T4 = 0x00000000;
    public static int value_T5 = 0x0000001A;
    public static int value_T6 = 0x00000006;
    public static int value_T7 = 0x0000000C;
    public static int value_T8 = 0x0000002F;
    public static int value_U = 0x0000000E;
    public static int value_U0 = 0x00000006;
    public static int value_U1 = 0x00000007;
    public static int value_U2 = 0x00000000;
    public static int value_U3 = 0x00000013;
    public static int value_U4 = 0x00000001;
    public static int value_U5 = 0x0000001B;
    public static int value_U6 = 0x00000007;
    public static int value_U7 = 0x0000000E;
    public static int value_U8 = 0x00000030;
    public static int value_V = 0x0000000F;
    public static int value_V0 = 0x00000007;
    public static int value_V1 = 0x00000008;
    public static int value_V3 = 0x00000014;
    public static int value_V4 = 0x00000002;
    public static int value_V5 = 0x0000001C;
    public static int value_V6 = 0x00000008;
    public static int value_V8 = 0x00000031;
    public static int value_W = 0x00000010;
    public static int value_W0 = 0x00000008;
    public static int value_W1 = 0x00000009;
    public static int value_W3 = 0x00000015;
    /**
     * value_W5 is 0x1F (31), three above value_V5's 0x1C (28), where most neighbouring fields in
     * this series rise by one. Changing one of these numbers alters only the field it is written
     * on; nothing recomputes the others.
     */
    public static int value_W5 = 0x0000001F;
    public static int value_W6 = 0x00000009;
    public static int value_W7 = 0x00000000;
    public static int value_W8 = 0x00000032;
    public static int value_X = 0x00000011;
    public static int value_X0 = 0x00000009;
    public static int value_X1 = 0x0000000A;
    public static int value_X4 = 0x00000000;
    public static int value_X5 = 0x00000020;
    public static int value_X8 = 0x00000033;
    public static int value_Y = 0x00000012;
    public static int value_Y0 = 0x0000000A;
    public static int value_Y1 = 0x0000000B;
    public static int value_Y3 = 0x00000000;
    public static int value_Y4 = 0x00000001;
    public static int value_Y5 = 0x00000021;
    public static int value_Y7 = 0x00000000;
    public static int value_Y8 = 0x00000034;
    public static int value_Z = 0x00000013;
    public static int value_Z0 = 0x0000000B;
    public static int value_Z1 = 0x0000000C;
    public static int value_Z2 = 0x00000000;
    public static int value_Z3 = 0x00000001;
    public static int value_Z4 = 0x00000002;
    public static int value_Z5 = 0x00000022;
    public static int value_Z7 = 0x00000001;
    public static int value_Z8 = 0x00000035;
    public static int value_a0 = 0x00000014;
    public static int value_a1 = 0x0000000C;
    public static int value_a2 = 0x0000000D;
    public static int value_a3 = 0x00000001;
    public static int value_a4 = 0x00000002;
    public static int value_a6 = 0x00000023;
    public static int value_a8 = 0x00000002;
    public static int value_a9 = 0x00000036;
    public static int value_b0 = 0x00000015;
    public static int value_b1 = 0x0000000D;
    public static int value_b2 = 0x0000000E;
    public static int value_b3 = 0x00000002;
    public static int value_b4 = 0x00000003;
    public static int value_b8 = 0x00000003;
    public static int value_b9 = 0x00000037;
    public static int value_c0 = 0x00000016;
    public static int value_c1 = 0x0000000E;
    public static int value_c2 = 0x0000000F;
    public static int value_c5 = 0x00000000;
    public static int value_c8 = 0x00000004;
    public static int value_c9 = 0x00000038;
    public static int value_d0 = 0x00000017;
    public static int value_d1 = 0x0000000F;
    public static int value_d2 = 0x00000010;
    public static int value_d4 = 0x00000001;
    public static int value_d5 = 0x00000001;
    public static int value_d8 = 0x00000005;
    public static int value_d9 = 0x00000039;
    public static int value_e0 = 0x00000018;
    public static int value_e1 = 0x00000010;
    public static int value_e2 = 0x00000011;
    public static int value_e4 = 0x00000002;
    public static int value_e5 = 0x00000002;
    public static int value_e8 = 0x00000006;
    public static int value_e9 = 0x0000003A;
    public static int value_f0 = 0x00000019;
    public static int value_f1 = 0x00000011;
    public static int value_f2 = 0x00000012;
    public static int value_f4 = 0x00000003;
    public static int value_f5 = 0x00000003;
    public static int value_f8 = 0x00000007;
    public static int value_f9 = 0x0000003B;
    public static int value_g0 = 0x0000001A;
    public static int value_g1 = 0x00000012;
    public static int value_g2 = 0x00000013;
    public static int value_g4 = 0x00000004;
    public static int value_g5 = 0x00000004;
    public static int value_g7 = 0x00000000;
    public static int value_g8 = 0x00000008;
    public static int value_g9 = 0x0000003C;
    public static int value_h1 = 0x00000013;
    public static int value_h2 = 0x00000014;
    public static int value_h4 = 0x00000005;
    public static int value_h6 = 0x00000000;
    public static int value_h7 = 0x00000001;
    public static int value_h8 = 0x00000009;
    public static int value_h9 = 0x0000003D;
    public static int value_i1 = 0x00000014;
    public static int value_i2 = 0x00000015;
    public static int value_i4 = 0x00000007;
    public static int value_i7 = 0x00000002;
    public static int value_i8 = 0x0000000A;
    /**
     * value_i9 is 0x40 (64), three above value_h9 at 0x3D (61). From here the series rises by one
     * each step through value_r9.
     */
    public static int value_i9 = 0x00000040;
    public static int value_j1 = 0x00000015;
    public static int value_j2 = 0x00000016;
    public static int value_j4 = 0x00000008;
    public static int value_j7 = 0x00000003;
    public static int value_j8 = 0x0000000B;
    public static int value_j9 = 0x00000041;
    public static int value_k1 = 0x00000016;
    public static int value_k2 = 0x00000017;
    public static int value_k4 = 0x00000009;
    public static int value_k7 = 0x00000004;
    public static int value_k8 = 0x0000000C;
    public static int value_k9 = 0x00000042;
    public static int value_l = 0x00000000;
    public static int value_l0 = 0x00000000;
    public static int value_l1 = 0x00000017;
    public static int value_l4 = 0x0000000A;
    public static int value_l6 = 0x00000000;
    public static int value_l7 = 0x00000005;
    public static int value_l8 = 0x0000000D;
    public static int value_l9 = 0x00000043;
    public static int value_m = 0x00000001;
    public static int value_m0 = 0x00000001;
    public static int value_m1 = 0x00000018;
    public static int value_m2 = 0x00000000;
    public static int value_m7 = 0x00000006;
    public static int value_m8 = 0x0000000E;
    public static int value_m9 = 0x00000044;
    public static int value_n = 0x00000002;
    public static int value_n0 = 0x00000002;
    public static int value_n1 = 0x00000019;
    public static int value_n2 = 0x00000001;
    public static int value_n4 = 0x00000000;
    public static int value_n6 = 0x00000000;
    public static int value_n7 = 0x00000007;
    public static int value_n8 = 0x0000000F;
    public static int value_n9 = 0x00000045;
    public static int value_o = 0x00000003;
    public static int value_o0 = 0x00000003;
    public static int value_o1 = 0x0000001A;
    public static int value_o4 = 0x00000001;
    public static int value_o7 = 0x00000008;
    public static int value_o8 = 0x00000010;
    public static int value_o9 = 0x00000046;
    public static int value_p = 0x00000004;
    public static int value_p0 = 0x00000004;
    public static int value_p1 = 0x0000001B;
    public static int value_p4 = 0x00000002;
    public static int value_p6 = 0x00000000;
    public static int value_p7 = 0x00000009;
    public static int value_p8 = 0x00000011;
    public static int value_p9 = 0x00000047;
    public static int value_q = 0x00000005;
    public static int value_q0 = 0x00000005;
    public static int value_q1 = 0x0000001C;
    public static int value_q4 = 0x00000003;
    public static int value_q7 = 0x0000000A;
    public static int value_q8 = 0x00000012;
    public static int value_q9 = 0x00000048;
    public static int value_r = 0x00000006;
    public static int value_r0 = 0x00000006;
    public static int value_r1 = 0x0000001D;
    public static int value_r4 = 0x00000004;
    public static int value_r7 = 0x0000000B;
    public static int value_r8 = 0x00000013;
    /**
     * 0x49 is 73, the largest number in this class. Reading position 73 needs an array of at least
     * 74 entries, a length reached only by the longest arrays below, such as ids_E.
     */
    public static int value_r9 = 0x00000049;
    public static int value_s = 0x00000007;
    public static int value_s0 = 0x00000007;
    public static int value_s1 = 0x0000001E;
    public static int value_s4 = 0x00000005;
    public static int value_s7 = 0x0000000C;
    public static int value_s8 = 0x00000014;
    public static int value_t = 0x00000008;
    public static int value_t0 = 0x00000008;
    public static int value_t1 = 0x0000001F;
    public static int value_t4 = 0x00000006;
    public static int value_t6 = 0x00000000;
    public static int value_t7 = 0x0000000D;
    public static int value_t8 = 0x00000015;
    /**
     * The names ending in 9 restart low here: value_t9, value_u9 and value_v9 hold 0, 1 and 2, far
     * below value_r9's 73.
     */
    public static int value_t9 = 0x00000000;
    public static int value_u0 = 0x00000009;
    public static int value_u1 = 0x00000020;
    public static int value_u4 = 0x00000007;
    public static int value_u5 = 0x00000001;
    public static int value_u6 = 0x00000001;
    public static int value_u7 = 0x0000000E;
    public static int value_u8 = 0x00000016;
    public static int value_u9 = 0x00000001;
    public static int value_v0 = 0x0000000A;
    public static int value_v1 = 0x00000021;
    public static int value_v3 = 0x00000000;
    public static int value_v4 = 0x00000008;
    public static int value_v5 = 0x00000002;
    public static int value_v6 = 0x00000002;
    public static int value_v7 = 0x0000000F;
    public static int value_v8 = 0x00000017;
    public static int value_v9 = 0x00000002;
    public static int value_w = 0x00000000;
    public static int value_w0 = 0x0000000B;
    public static int value_w1 = 0x00000022;
    public static int value_w3 = 0x00000001;
    public static int value_w4 = 0x00000009;
    public static int value_w5 = 0x00000003;
    public static int value_w6 = 0x00000003;
    public static int value_w7 = 0x00000010;
    public static int value_w8 = 0x00000018;
    public static int value_x = 0x00000001;
    public static int value_x0 = 0x0000000C;
    public static int value_x1 = 0x00000023;
    public static int value_x3 = 0x00000002;
    public static int value_x5 = 0x00000004;
    public static int value_x6 = 0x00000004;
    public static int value_x7 = 0x00000011;
    public static int value_x8 = 0x00000019;
    public static int value_y = 0x00000002;
    public static int value_y0 = 0x0000000D;
    public static int value_y1 = 0x00000024;
    public static int value_y3 = 0x00000003;
    public static int value_y5 = 0x00000005;
    public static int value_y6 = 0x00000005;
    public static int value_y7 = 0x00000012;
    public static int value_y8 = 0x0000001A;
    public static int value_z0 = 0x0000000E;
    public static int value_z1 = 0x00000025;
    public static int value_z3 = 0x00000004;
    public static int value_z4 = 0x00000000;
    public static int value_z5 = 0x00000006;
    public static int value_z6 = 0x00000006;
    public static int value_z7 = 0x00000013;
    /**
     * value_z8 is 0x1B (27). The array initializers below use only literals, so their contents
     * depend neither on any of these fields nor on the order in which the fields are initialized.
     */
    public static int value_z8 = 0x0000001B;

    /**
     * Holds 29 ids in ascending order, so its valid positions are 0 through 28; for example,
     * position 12 holds 2130969066. The array is created once, when the class is initialized, and
     * every reader gets the same object, so writing to an element changes it for all callers. Each
     * literal stays below Integer.MAX_VALUE (2147483647), and a larger number written here would
     * not compile as an int.
     */
    public static int[] ids_a = new int[] {2130968659, 2130968666, 2130968667, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130969000, 2130969031, 2130969032, 2130969066, 2130969196, 2130969204, 2130969210, 2130969211, 2130969215, 2130969235, 2130969298, 2130969425, 2130969563, 2130969626, 2130969645, 2130969646, 2130969782, 2130969786, 2130969942, 2130969956};
    /**
     * A one-entry array, so only position 0 is valid. Its single id also opens ids_v2, ids_p3 and
     * ids_t5. Each of those is a separate array object, so editing one leaves the others
     * unchanged.
     */
    public static int[] ids_b = new int[] {16842931};
    public static int[] ids_c = new int[] {16843071};
    /**
     * A zero-length array: a loop over it runs no times, and reading any position, including 0,
     * throws ArrayIndexOutOfBoundsException. It is still a non-null object. ids_z is a second
     * empty array and not the same reference, so == between the two is false.
     */
    public static int[] ids_d = new int[] {};
    /**
     * Six entries, at positions 0 to 5. Its first two ids match the first two of ids_a, but
     * position 2 differs: 2130968823 here against 2130968667 in ids_a. The same index number
     * therefore picks different ids in the two arrays, and a position only means something
     * together with its array.
     */
    public static int[] ids_e = new int[] {2130968659, 2130968666, 2130968823, 2130969196, 2130969786, 2130969956};
    public static int[] ids_f = new int[] {2130969099, 2130969242};
    public static int[] ids_g = new int[] {16842994, 2130968735, 2130968738, 2130969414, 2130969415, 2130969558, 2130969720, 2130969728};
    /**
     * Holds exactly the same six ids, in the same order, as ids_Z6. The two are separate objects,
     * so == between them is false while Arrays.equals is true. A change to one must be repeated on
     * the other if they are to stay alike.
     */
    public static int[] ids_h = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] ids_i = new int[] {16842960, 16843161};
    public static int[] ids_j = new int[] {16843161, 16843849, 16843850, 16843851};
    public static int[] ids_k = new int[] {16842964, 16843919, 16844096, 2130969066, 2130969100, 2130969403, 2130969404, 2130969405, 2130969772};
    /**
     * Four ids in two consecutive pairs, 2130969763 and 2130969764 then 2130969768 and 2130969769.
     * Because of the jump between the pairs, a position cannot be found by subtracting the first
     * id from a later one.
     */
    public static int[] ids_u = new int[] {2130969763, 2130969764, 2130969768, 2130969769};
    public static int[] ids_v = new int[] {2130969399, 2130969400, 2130969401};
    public static int[] ids_z = new int[] {};
    /**
     * In arrays that mix both ranges, the smaller ids (here 16843033) come before the larger ones
     * (from 2130969751), and the whole array stays in ascending numeric order. ids_B below follows
     * the same layout.
     */
    public static int[] ids_A = new int[] {16843033, 2130969751, 2130969939, 2130969940};
    public static int[] ids_B = new int[] {16843074, 2130969933, 2130969934, 2130969935};
    public static int[] ids_C = new int[] {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static int[] ids_D = new int[] {16842804, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130969044, 2130969045, 2130969046, 2130969047, 2130969049, 2130969050, 2130969051, 2130969052, 2130969070, 2130969134, 2130969171, 2130969180, 2130969327, 2130969407, 2130969846, 2130969902};
    /**
     * One of the longest arrays, holding well over a hundred ids in ascending order. Inserting or
     * removing an id anywhere but the end shifts every later id by one position. Any index number
     * that pointed past that spot would then read a neighbouring id instead.
     */
    public static int[] ids_E = new int[] {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968624, 2130968625, 2130968626, 2130968627, 2130968650, 2130968708, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968740, 2130968741, 2130968769, 2130968780, 2130968836, 2130968837, 2130968838, 2130968840, 2130968841, 2130968842, 2130968843, 2130968868, 2130968870, 2130968892, 2130968923, 2130969022, 2130969027, 2130969028, 2130969034, 2130969039, 2130969057, 2130969058, 2130969062, 2130969063, 2130969065, 2130969210, 2130969229, 2130969410, 2130969411, 2130969412, 2130969413, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969596, 2130969597, 2130969598, 2130969625, 2130969627, 2130969653, 2130969655, 2130969656, 2130969657, 2130969684, 2130969690, 2130969692, 2130969693, 2130969739, 2130969740, 2130969798, 2130969869, 2130969871, 2130969872, 2130969873, 2130969875, 2130969876, 2130969877, 2130969878, 2130969890, 2130969891, 2130969959, 2130969960, 2130969962, 2130969963, 2130970004, 2130970019, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025, 2130970026, 2130970027, 2130970028};
    public static int[] ids_F = new int[] {2130968648, 2130968660, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130969212, 2130969213, 2130969326, 2130969483, 2130969488, 2130969571, 2130969573, 2130970002, 2130970003};
    public static int[] ids_h0 = new int[] {16843065, 2130969201, 2130969236, 2130969241, 2130969502, 2130969711, 2130969713, 2130969971, 2130969974, 2130969981};
    public static int[] ids_i0 = new int[] {2130968622, 2130968668, 2130969066, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969205, 2130969494, 2130969562, 2130969586, 2130969589, 2130969590, 2130969667};
    public static int[] ids_j0 = new int[] {16843072, 2130968898, 2130969292, 2130969697, 2130969705};
    /**
     * Starts with the same five ids as ids_E6 (16843039, 16843040, 16843840, 2130968668,
     * 2130968694) and then diverges. Positions 0 to 4 agree between the two, but position 5 holds
     * 2130968695 here and 2130968925 in ids_E6.
     */
    public static int[] ids_k0 = new int[] {16843039, 16843040, 16843840, 2130968668, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968703, 2130969189, 2130969430, 2130969431, 2130969432, 2130969586, 2130969589, 2130969590, 2130969594, 2130969697, 2130969705, 2130969710};
    public static int[] ids_I0 = new int[] {2130968631};
    public static int[] ids_J0 = new int[] {2130969652, 2130969708};
    public static int[] ids_K0 = new int[] {16843071, 16843072, 2130968744, 2130968745, 2130968746, 2130968748, 2130968749, 2130968750, 2130968914, 2130968915, 2130968917, 2130968918, 2130968920};
    /**
     * Eleven consecutive ids, 2130968752 through 2130968762. For this run, position equals the id
     * minus 2130968752; for example, position 4 holds 2130968756. That arithmetic does not hold
     * for arrays with gaps such as ids_u.
     */
    public static int[] ids_L0 = new int[] {2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762};
    public static int[] ids_N0 = new int[] {16843016, 2130968766, 2130968767, 2130968768};
    /**
     * Its first id, 16842804, also opens ids_C, ids_D, ids_W4, ids_q6, ids_r6, ids_s9 and ids_x9.
     * Each array holds its own copy of that literal, so the arrays share values but no storage.
     */
    public static int[] ids_O0 = new int[] {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968772, 2130968773, 2130968777, 2130968778, 2130968781, 2130968782, 2130968783, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968796, 2130968797, 2130968798, 2130968800, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130969084, 2130969202, 2130969216, 2130969221, 2130969670, 2130969697, 2130969705, 2130969716, 2130969892, 2130969908};
    public static int[] ids_D1 = new int[] {2130968771, 2130968792, 2130968793, 2130968794, 2130969694, 2130969729, 2130969731};
    public static int[] ids_E1 = new int[] {2130969237, 2130969239, 2130969240};
    public static int[] ids_F1 = new int[] {2130968812, 2130968815};
    public static int[] ids_I1 = new int[] {2130968813, 2130969461, 2130969695};
    public static int[] ids_M1 = new int[] {2130968827, 2130968828, 2130968829, 2130968921, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969117, 2130969182, 2130969487, 2130969678, 2130969680, 2130969773, 2130969942, 2130969944, 2130969945, 2130969952, 2130969955, 2130969958};
    public static int[] ids_l2 = new int[] {2130969337, 2130969338};
    public static int[] ids_o2 = new int[] {16843173, 16843551, 16844359, 2130968632, 2130969322};
    public static int[] ids_p2 = new int[] {16843015, 2130968732, 2130968742, 2130968743};
    public static int[] ids_q2 = new int[] {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968639, 2130968689, 2130968690, 2130968691, 2130968764, 2130968903, 2130968904, 2130969043, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969192, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969397, 2130969402, 2130969552, 2130969553, 2130969604, 2130969612, 2130969618, 2130969647, 2130969648, 2130969649, 2130969984, 2130969986, 2130969988, 2130970009};
    public static int[] ids_r2 = new int[] {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968689, 2130968690, 2130968691, 2130968764, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968900, 2130968903, 2130968904, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969192, 2130969331, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969397, 2130969398, 2130969402};
    public static int[] ids_s2 = new int[] {2130968906, 2130969617};
    /**
     * Agrees with ids_q2 at positions 0 to 12, then inserts 16843189 and 16843190. From there each
     * shared id sits two positions later: 16843551 is at position 13 in ids_q2 but at position 15
     * here. An index number written for one of the two arrays reads a different id in the other.
     */
    public static int[] ids_t2 = new int[] {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968639, 2130968689, 2130968690, 2130968691, 2130968764, 2130968899, 2130968903, 2130968904, 2130969020, 2130969043, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969192, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969381, 2130969382, 2130969383, 2130969384, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969397, 2130969402, 2130969552, 2130969553, 2130969604, 2130969612, 2130969618, 2130969649, 2130969986, 2130969988};
    public static int[] ids_u2 = new int[] {2130969321, 2130969771};
    public static int[] ids_v2 = new int[] {16842931, 2130969334, 2130969335, 2130969336, 2130969385, 2130969395, 2130969396};
    public static int[] ids_w2 = new int[] {2130968647, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969001, 2130969002, 2130969003, 2130969498};
    public static int[] ids_x2 = new int[] {2130968645, 2130968646, 2130968688, 2130968835, 2130969048, 2130969188, 2130969738, 2130969914};
    /**
     * Single entry 2130969066, an id that also appears inside ids_a (at position 12), ids_z2,
     * ids_D2, ids_q6 and several other arrays. Each occurrence is an independent copy, so editing
     * one leaves the rest unchanged.
     */
    public static int[] ids_y2 = new int[] {2130969066};
    public static int[] ids_z2 = new int[] {2130968826, 2130969066, 2130969110, 2130969111, 2130969202, 2130969716, 2130969721};
    public static int[] ids_A2 = new int[] {2130968692, 2130968693};
    public static int[] ids_D2 = new int[] {16842766, 2130968668, 2130968669, 2130968707, 2130969066, 2130969084, 2130969125, 2130969126, 2130969202, 2130969214, 2130969486, 2130969643, 2130969670, 2130969697, 2130969705, 2130969716, 2130969997};
    /**
     * Holds only 2130968692, which is also position 0 of ids_A2. ids_A2 adds 2130968693 at
     * position 1, so position 1 exists only in ids_A2.
     */
    public static int[] ids_T2 = new int[] {2130968692};
    public static int[] ids_V2 = new int[] {2130969309, 2130969408};
    public static int[] ids_W2 = new int[] {2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178};
    public static int[] ids_X2 = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969170, 2130969179, 2130969180, 2130969181, 2130969993};
    public static int[] ids_Y2 = new int[] {16843017, 16843264, 2130969185};
    /**
     * ids_c3 and ids_d3 differ only by 16842960 in the middle. 16842961 is at position 2 here but
     * at position 1 in ids_d3, because removing an entry moves every later id down by one.
     */
    public static int[] ids_c3 = new int[] {16842755, 16842960, 16842961};
    public static int[] ids_d3 = new int[] {16842755, 16842961};
    public static int[] ids_e3 = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] ids_f3 = new int[] {16843173, 16844052};
    public static int[] ids_g3 = new int[] {2130968634, 2130968704, 2130968726, 2130968922, 2130968989, 2130969230, 2130969231, 2130969232, 2130969233, 2130969584, 2130969672, 2130969673, 2130969675, 2130970011};
    public static int[] ids_h3 = new int[] {2130969430, 2130969431, 2130969432, 2130969586, 2130969589, 2130969590, 2130969592, 2130969594};
    public static int[] ids_i3 = new int[] {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968993, 2130969187, 2130969552, 2130969554, 2130969984, 2130969986, 2130969988};
    public static int[] ids_j3 = new int[] {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968993, 2130969187, 2130969552, 2130969554, 2130969986, 2130969988, 2130970013, 2130970014, 2130970015, 2130970016, 2130970017};
    public static int[] ids_k3 = new int[] {2130968993, 2130969043, 2130969187, 2130969319, 2130969554, 2130969604, 2130969606, 2130969607, 2130969608, 2130969609, 2130969732, 2130969986};
    public static int[] ids_l3 = new int[] {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968993, 2130969187, 2130969552, 2130969554, 2130969986, 2130969988, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016};
    public static int[] ids_m3 = new int[] {2130969187, 2130969554, 2130969555, 2130969556, 2130969574, 2130969576, 2130969577, 2130969990, 2130969991, 2130969992, 2130970006, 2130970007, 2130970008};
    public static int[] ids_n3 = new int[] {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968689, 2130968690, 2130968691, 2130968764, 2130968903, 2130968904, 2130969192, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969397, 2130969402, 2130969484, 2130969490, 2130969501, 2130969505};
    public static int[] ids_o3 = new int[] {16842927, 16842948, 16843046, 16843047, 16843048, 2130969032, 2130969037, 2130969492, 2130969714};
    public static int[] ids_p3 = new int[] {16842931, 16842996, 16842997, 16843137};
    public static int[] ids_q3 = new int[] {2130969234, 2130969238, 2130969980};
    public static int[] ids_r3 = new int[] {16843436, 16843437};
    public static int[] ids_s3 = new int[] {2130968661, 2130968662, 2130968663, 2130968664, 2130968668};
    public static int[] ids_t3 = new int[] {2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438};
    public static int[] ids_u3 = new int[] {16843296, 16843916, 2130969056, 2130969724, 2130969725, 2130969726, 2130969727};
    public static int[] ids_C3 = new int[] {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968668, 2130968669, 2130968931, 2130969066, 2130969215, 2130969217, 2130969218, 2130969219, 2130969222, 2130969223, 2130969670, 2130969697, 2130969705, 2130969774, 2130969775, 2130969957};
    public static int[] ids_X3 = new int[] {16842766, 2130968770, 2130969694, 2130969731};
    public static int[] ids_c4 = new int[] {16843277, 2130968668, 2130969006, 2130969007, 2130969008, 2130969009, 2130969569, 2130969654, 2130970029, 2130970030, 2130970031};
    public static int[] ids_m4 = new int[] {16843191, 16843192, 16843193, 16843194, 2130969290, 2130969302, 2130969303, 2130969310, 2130969311, 2130969316};
    public static int[] ids_x4 = new int[] {16843237, 2130968747, 2130968772, 2130968774, 2130968775, 2130968776, 2130968777, 2130969670, 2130969697, 2130969705, 2130969765, 2130969774, 2130969775};
    public static int[] ids_y4 = new int[] {16843015, 2130968732, 2130968734, 2130968736, 2130968737, 2130968742, 2130968763, 2130968779, 2130969088, 2130969095, 2130969999};
    public static int[] ids_J4 = new int[] {2130969766, 2130969767};
    public static int[] ids_K4 = new int[] {2130969033, 2130969035, 2130969036, 2130969038, 2130969328};
    public static int[] ids_L4 = new int[] {2130968742, 2130969999};
    /**
     * The pair 2130969697, 2130969705 also ends ids_E6, ids_M6 and ids_s5 and appears inside many
     * other arrays. Within each array the pair sits at a different position, so its positions here
     * (0 and 1) do not carry over to those arrays.
     */
    public static int[] ids_O4 = new int[] {2130969697, 2130969705};
    public static int[] ids_R4 = new int[] {2130969918, 2130969919, 2130969920, 2130969921, 2130969975, 2130969976, 2130969977};
    /**
     * ids_S4 and ids_W4 share their last two ids, 16844159 and 2130969407, at positions 1 and 2.
     * They differ only at position 0: 16843958 here, 16842804 in ids_W4.
     */
    public static int[] ids_S4 = new int[] {16843958, 16844159, 2130969407};
    public static int[] ids_W4 = new int[] {16842804, 16844159, 2130969407};
    public static int[] ids_a5 = new int[] {2130968668, 2130968814, 2130969320};
    public static int[] ids_b5 = new int[] {2130969426, 2130969428, 2130969562, 2130969783, 2130969943};
    /**
     * Five of these six ids reappear in ids_i5, but at other positions: 16843156 is at position 2
     * here and at position 4 in ids_i5. The remaining id, 16843232, is not in ids_i5 at all.
     */
    public static int[] ids_h5 = new int[] {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] ids_i5 = new int[] {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968633, 2130968907, 2130969222, 2130969223, 2130969572, 2130969712, 2130969965};
    public static int[] ids_j5 = new int[] {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969642, 2130969776};
    public static int[] ids_k5 = new int[] {2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511};
    public static int[] ids_l5 = new int[] {2130968636, 2130968639, 2130969043, 2130969551, 2130969553, 2130969604, 2130969647, 2130969648, 2130969649, 2130969986};
    public static int[] ids_m5 = new int[] {2130969575, 2130969578};
    public static int[] ids_n5 = new int[] {2130968642, 2130968990, 2130969331, 2130969512, 2130969552, 2130969717};
    public static int[] ids_o5 = new int[] {2130969010, 2130969332};
    public static int[] ids_p5 = new int[] {2130969843, 2130969844, 2130969845};
    public static int[] ids_q5 = new int[] {16843093, 16843097, 16843173, 2130969429, 2130969697};
    public static int[] ids_r5 = new int[] {2130968615, 2130968668, 2130969066, 2130969288, 2130969289, 2130969294, 2130969295, 2130969299, 2130969300, 2130969301, 2130969313, 2130969314, 2130969315, 2130969316, 2130969325, 2130969493};
    public static int[] ids_s5 = new int[] {2130969195, 2130969297, 2130969495, 2130969586, 2130969592, 2130969594, 2130969697, 2130969705};
    public static int[] ids_t5 = new int[] {16842931, 16842964, 16842973, 16843039, 2130968710, 2130969035, 2130969036, 2130969054, 2130969066, 2130969195, 2130969289, 2130969291, 2130969293, 2130969294, 2130969295, 2130969296, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969312, 2130969314, 2130969316, 2130969317, 2130969493, 2130969697, 2130969705, 2130969777, 2130969778, 2130969779, 2130969780, 2130969966};
    public static int[] ids_b6 = new int[] {2130968811, 2130969831};
    public static int[] ids_c6 = new int[] {2130968649, 2130969040, 2130969041, 2130969042, 2130969406, 2130969480, 2130969489, 2130969557, 2130969567, 2130969580, 2130969671, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969967, 2130969968, 2130969969};
    public static int[] ids_d6 = new int[] {16843126, 16843465, 2130969583};
    public static int[] ids_e6 = new int[] {2130969762};
    public static int[] ids_f6 = new int[] {16842972, 16843551, 2130969373, 2130969552, 2130970009};
    public static int[] ids_g6 = new int[] {2130969461};
    public static int[] ids_i6 = new int[] {2130969503, 2130970001};
    public static int[] ids_j6 = new int[] {2130969585, 2130969593};
    public static int[] ids_k6 = new int[] {16842948, 16842987, 16842993, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969333, 2130969669, 2130969737, 2130969752};
    public static int[] ids_m6 = new int[] {2130969244};
    public static int[] ids_o6 = new int[] {2130968699};
    public static int[] ids_q6 = new int[] {16842804, 16843087, 16843088, 2130968668, 2130969011, 2130969014, 2130969066, 2130969183, 2130969203, 2130969562, 2130969774, 2130969775, 2130969941};
    public static int[] ids_r6 = new int[] {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968637, 2130968638, 2130968651, 2130968658, 2130968668, 2130968816, 2130968897, 2130969013, 2130969190, 2130969195, 2130969203, 2130969224, 2130969330, 2130969650, 2130969651, 2130969681, 2130969682, 2130969683, 2130969781, 2130969790, 2130969998, 2130970010};
    public static int[] ids_s6 = new int[] {2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937};
    public static int[] ids_D6 = new int[] {2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130969697, 2130969705, 2130969774, 2130969775};
    public static int[] ids_E6 = new int[] {16843039, 16843040, 16843840, 2130968668, 2130968694, 2130968925, 2130969697, 2130969705};
    /**
     * Holds 30 ids, so its last position is 29, where 2130969980 sits. The same id is the last
     * entry of the three-entry ids_q3, at position 2 there.
     */
    public static int[] ids_K6 = new int[] {16842766, 16842788, 16843078, 16843486, 16843487, 2130969193, 2130969194, 2130969323, 2130969324, 2130969504, 2130969915, 2130969916, 2130969917, 2130969922, 2130969923, 2130969924, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969936, 2130969937, 2130969938, 2130969971, 2130969972, 2130969973, 2130969978, 2130969979, 2130969980};
    public static int[] ids_L6 = new int[] {2130969734, 2130969735, 2130969736};
    public static int[] ids_M6 = new int[] {16843039, 2130968613, 2130968640, 2130968665, 2130968668, 2130968669, 2130969066, 2130969481, 2130969697, 2130969705};
    public static int[] ids_X6 = new int[] {16842930, 16843126, 16843131, 16843362, 2130969626};
    public static int[] ids_Y6 = new int[] {16842960, 2130968905};
    public static int[] ids_Z6 = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] ids_a7 = new int[] {16843161};
    public static int[] ids_b7 = new int[] {2130969015};
    public static int[] ids_c7 = new int[] {16843044, 16843045, 16843074, 2130969719, 2130969745, 2130969794, 2130969795, 2130969799, 2130969925, 2130969926, 2130969927, 2130969970, 2130969982, 2130969983};
    /**
     * Holds only 2130969999, which is also the last id of ids_L4 and of ids_y4. A change here does
     * not reach those arrays.
     */
    public static int[] ids_d7 = new int[] {2130969999};
    public static int[] ids_e7 = new int[] {16842754, 16842994, 16843087};
    public static int[] ids_f7 = new int[] {2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969825, 2130969826, 2130969828, 2130969829, 2130969830};
    public static int[] ids_H7 = new int[] {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969171, 2130969180, 2130969846, 2130969902};
    public static int[] ids_V7 = new int[] {2130969897};
    /**
     * Another long array in ascending order. Because the field is public and not final, code can
     * replace it with a different array. Readers that fetched the old reference earlier keep using
     * the old array, while later reads get the new one.
     */
    public static int[] ids_X7 = new int[] {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968991, 2130968992, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969096, 2130969097, 2130969101, 2130969197, 2130969198, 2130969199, 2130969200, 2130969206, 2130969207, 2130969208, 2130969209, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969614, 2130969615, 2130969616, 2130969639, 2130969640, 2130969641, 2130969697, 2130969705, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969787, 2130969788, 2130969789};
    public static int[] ids_s9 = new int[] {16842804, 2130969082, 2130969083};
    public static int[] ids_w9 = new int[] {16842927, 16843072, 2130968733, 2130968824, 2130968825, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130969425, 2130969427, 2130969482, 2130969493, 2130969560, 2130969561, 2130969626, 2130969782, 2130969784, 2130969785, 2130969942, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969953, 2130969954};
    public static int[] ids_x9 = new int[] {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968668, 2130969715};
    public static int[] ids_y9 = new int[] {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969984};
    public static int[] ids_z9 = new int[] {16842960, 2130968657, 2130968901, 2130968902, 2130969060, 2130969332, 2130969549, 2130969604, 2130969753, 2130969985, 2130969987};
    public static int[] ids_A9 = new int[] {2130968905, 2130969663, 2130969664, 2130969665, 2130969666};
    public static int[] ids_B9 = new int[] {16842752, 16842970, 2130969587, 2130969591, 2130969913};
    public static int[] ids_C9 = new int[] {16842964, 2130968668, 2130968669};
    public static int[] ids_D9 = new int[] {16842948};
    /**
     * The last array: three ids in ascending order. Its middle id, 16842994, is also position 0 of
     * ids_g and position 1 of ids_e7. Like every array here, it is allocated during class
     * initialization together with all the others, so code that reads only this field still
     * triggers creation of the full set.
     */
    public static int[] ids_E9 = new int[] {16842960, 16842994, 16842995};
}
