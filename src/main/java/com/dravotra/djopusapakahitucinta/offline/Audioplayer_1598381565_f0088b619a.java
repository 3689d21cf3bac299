package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class Audioplayer_1598381565_f0088b619a extends AudioplayerActivity {
}
