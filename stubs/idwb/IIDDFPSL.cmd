/* Stand-in for IIDDFPSL, the IDDoc to PostScript documentation processor, run as rexx IIDDFPSL <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('IIDDFPSL', 'ps', 'ps', args)
