/* Stand-in for IIDDTXT, the IDDoc to plain text documentation processor, run as rexx IIDDTXT <source> [switches];
   the work is done by IDWBXFRM.cmd beside it. */
parse arg args
exit IDWBXFRM('IIDDTXT', 'txt', 'txt', args)
