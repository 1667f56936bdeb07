/* Stand-in for MAP2IDD, the DITA map to IDDoc documentation processor, run as rexx MAP2IDD <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('MAP2IDD', 'idd', 'idd', args)
