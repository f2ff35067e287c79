// Three bright disks of radius 5, 8 and 12 on a dark, noisy background
newImage("disks", "8-bit black", 256, 256, 1);
setColor(200);
fillOval(55, 55, 11, 11);
fillOval(172, 62, 17, 17);
fillOval(108, 158, 25, 25);
run("Add Specified Noise...", "standard=5");
run("QuateMex", "rmin=3 output=[spots.csv]");
