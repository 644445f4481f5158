import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

	public static int gametime = 0;
	public static int timedelta = 0;
	static final int game_speed = 30;

	public static int smoothtime = 0;
	public static int delta_leftover = 0;

	static final int MAXCAMELS = 7;

	public static byte[] p_options;

	public static byte current_placing = 0;

	public static int level_num = 0;

	public static int cameramovex = 0, cameramovey = 0;

	public static int gamemode = 0;

	public static int difficulty_level = 0;

	public static byte trackdata[];
	public static byte routedata[];
	static final int mapwidth = 140;
	static final int mapheight = 20;
	public static int globalxpos;
	public static int globalypos;

	public static int firsttile_index = 0;

	public static short cxpo[];
	public static short cypo[];

	public static int tileset;

	public static void loadmap() {
		if (tileset != 1) {
			gfx_unloadGroup(5);
		}
		if (tileset != 2) {
			gfx_unloadGroup(5);
		}
		// Levels repeat every 9; each file holds three maps, a track block then its route block of
		// 2800 bytes, so case 1 reads offsets 5600 and 8400.
		switch (level_num % 9) {
		case 0:
			trackdata = (p_getFile_byte(4, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 1:
			trackdata = (p_getFile_byte(4, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 2:
			trackdata = (p_getFile_byte(4, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(4, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		case 3:
			trackdata = (p_getFile_byte(3, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 4:
			trackdata = (p_getFile_byte(3, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 5:
			trackdata = (p_getFile_byte(3, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(3, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		case 6:
			trackdata = (p_getFile_byte(2, 0, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight, mapwidth * mapheight, routedata));
			break;
		case 7:
			trackdata = (p_getFile_byte(2, mapwidth * mapheight * 2, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight * 3, mapwidth * mapheight, routedata));
			break;
		case 8:
			trackdata = (p_getFile_byte(2, mapwidth * mapheight * 4, mapwidth * mapheight, trackdata));
			routedata = (p_getFile_byte(2, mapwidth * mapheight * 5, mapwidth * mapheight, routedata));
			break;
		}
		gfx_loadGroup(5);
		firsttile_index = 62;
	}

	public static int gettile(int tx, int ty) {
		// Clamped to the nearest edge tile, so lookups never index outside the 2800 bytes.
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (tx >= mapwidth) {
			tx = mapwidth - 1;
		}
		if (ty >= mapheight) {
			ty = mapheight - 1;
		}
		return trackdata[tx + ty * mapwidth];
	}

	public static int getroute(int tx, int ty) {
		if (tx < 0) {
			tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (tx >= mapwidth) {
			tx = mapwidth - 1;
		}
		if (ty >= mapheight) {
			ty = mapheight - 1;
		}
		return routedata[tx + ty * mapwidth];
	}

	public static boolean cameltables = false;

	public static int cameldatas[];
	public static boolean camelColl[];
	public static boolean camelLColl[];

	public static void paint_track() {

		// a large multiple of tilesize keeps the remainder positive
		int lx = -(((globalxpos * tilesize >> 8) + tilesize * 65536) % tilesize);
		int ly = -(((globalypos * tilesize >> 8) + tilesize * 65536) % tilesize);

		// lx and ly run from 0 to -47; 384 units give 72 px, so lx = -24 with wx = 1.
		int wx = globalxpos >> 8, wy = globalypos >> 8;

		for (int ty = ly; ty <= 254; ty += tilesize) {
			int tx = wx;
			for (int px = lx; px <= 240; px += tilesize) {
				int t = gettile(tx, wy) - 1;
				// Tile values start at 1; 4 | 16 anchors LEFT | TOP.
				gfx_drawImage(firsttile_index + t, px, ty, 4 | 16, 0);
				tx++;
			}
			wy++;
		}
	}

	public static int lastpushsound = 0;

	public static byte camel_hornPos[];

	static final int tilesize = 48;

	static final int runinfadetime = 1000;

	public static int tiletypetable[];

	public static void init_camels() {
		// Allocated once and reused by later races.
		if (cameltables == false) {
			// 18 fields for 7 camels: field f of camel i is at f * 7 + i, so 126 entries, the
			// highest being 17 * 7 + 6.
			cameldatas = new int[126];
			camelLColl = new boolean[MAXCAMELS];
			camelColl = new boolean[MAXCAMELS];
			cameltables = true;
		}
		for (int i = 0; i < MAXCAMELS; i++) {
			cameldatas[7 * 7 + i] = i; // camel number
			cameldatas[3 * 7 + i] = 0; // x speed
			cameldatas[16 * 7 + i] = 0; // x speed of the previous frame
			cameldatas[4 * 7 + i] = 0; // y speed

			// Positions are 8.8 fixed point, 256 units per tile; 1024 and 2048 start at column 4,
			// row 8 before the per-camel offset.
			cameldatas[5 * 7 + i] = 1024 + cxpo[i];
			cameldatas[6 * 7 + i] = 2048 + cypo[i];

			cameldatas[11 * 7 + i] = cameldatas[5 * 7 + i];
			cameldatas[12 * 7 + i] = cameldatas[6 * 7 + i];

			cameldatas[9 * 7 + i] = cameldatas[5 * 7 + i] >> 8;
			cameldatas[10 * 7 + i] = cameldatas[6 * 7 + i] >> 8;

			cameldatas[8 * 7 + i] = i << 8;

			cameldatas[0 * 7 + i] = 0; // moved x
			cameldatas[1 * 7 + i] = 0; // moved y
			cameldatas[2 * 7 + i] = 0; // fall height
			cameldatas[13 * 7 + i] = 4;

			cameldatas[15 * 7 + i] = i;
			// -1 means not yet finished.
			cameldatas[14 * 7 + i] = -1;

			camelColl[i] = false;
			camelLColl[i] = false;

			// Camel 0 at level 0, difficulty 0 would get 110 - 30 - 6 - 12 - 5 = 57; its value is
			// replaced below.
			cameldatas[17 * 7 + i] = 110 - (6 - i) * 5 - (1 - difficulty_level) * 6
					- ((8 - level_num) * 3 >> 1) - 5;
		}

		cameldatas[15 * 7] = 0; // we are always first

		// The player always gets strength 110.
		cameldatas[17 * 7] = 110;

		lastpushsound = 0;

		camel_hornPos = p_getFile_byte(1, 0, 34, null);
	}

	public static void race_logic() {
		int xdir = 0;
		int ydir = 0;

		int c_angle = 0;

		int i;

		if (mrg_isKey(131093) || mrg_isKey('Q') || mrg_isKey('O')) {
			ydir--;
		}
		if (mrg_isKey(131095) || mrg_isKey('W') || mrg_isKey('U')) {
			ydir++;
		}
		if (mrg_isKey(131089) || mrg_isKey('Q') || mrg_isKey('W')) {
			xdir++;
		}
		if (mrg_isKey(131091) || mrg_isKey('O') || mrg_isKey('U')) {
			xdir--;
		}

		for (i = 0; i < MAXCAMELS; i++) {
			// Kept so the dust chance below can use the change in x speed.
			cameldatas[16 * 7 + i] = cameldatas[3 * 7 + i];
		}

		int tox = (xdir - 1) * 240;
		int toy = ydir * 299;

		// Eases an eighth of the way per call, not per step; with no input the x target is -240.
		cameramovex = ((cameramovex * 7 + tox)) >> 3;
		cameramovey = ((cameramovey * 7 + toy)) >> 3;

		delta_leftover += timedelta;

		// Fixed 30 ms steps with the remainder carried over: timedelta 70 from zero runs two steps
		// and keeps 10, and exactly 30 waits for the next call.
		while (delta_leftover > game_speed) {
			delta_leftover = delta_leftover - game_speed;
			for (int y = 0; y < MAXCAMELS; y++) {
				if (cameldatas[13 * 7 + y] == 5) {
					continue;
				}

				int nx = 0;
				int ny = 0;

				int ncy = cameldatas[6 * 7 + y] >> 8;
				int ncx = cameldatas[5 * 7 + y] >> 8;

				int destx = ncx;
				int desty = ncy;

				int t = -1;

				// Beyond 8192 either way, the route is read one tile ahead.
				if (cameldatas[3 * 7 + y] > 8192) {
					nx = 1;
				} else if (cameldatas[3 * 7 + y] < -8192) {
					nx = -1;
				}

				if (cameldatas[4 * 7 + y] > 8192) {
					ny = 1;
				} else if (cameldatas[4 * 7 + y] < -8192) {
					ny = -1;
				}

				destx = destx + nx;
				desty = desty + ny;

				int rt = tiletypetable[gettile(ncx, ncy)];

				// Both tile coordinates changed in one step, so the two tiles beside the diagonal
				// are checked; type 3 on either side starts the fall.
				if (ncx != cameldatas[9 * 7 + y] && ncy != cameldatas[10 * 7 + y]) {
					int t1 = tiletypetable[gettile(ncx, cameldatas[10 * 7 + y])];
					int t2 = tiletypetable[gettile(cameldatas[9 * 7 + y], ncy)];
					if (t1 == 3 || t2 == 3) {
						cameldatas[13 * 7 + y] = 5;
						cameldatas[8 * 7 + y] = gametime;
					}
				} else if (rt == 3) {
					int dn = 0;
					int x = 1;
					if (ncy > cameldatas[10 * 7 + y]) {
						dn = 1;
						x = 1;
					} else if (ncy < cameldatas[10 * 7 + y]) {
						dn = 1;
						x = 0;
					} else if (ncx > cameldatas[9 * 7 + y]) {
						dn = 0;
						x = 1;
					} else if (ncx < cameldatas[9 * 7 + y]) {
						dn = 0;
						x = 0;
					}

					// Slow contact on the crossing axis bounces back; at 10000 or more on that
					// axis the camel falls instead.
					if (dn == 0 && abs(cameldatas[3 * 7 + y]) < 10000) {
						if (y == 0) {
							setVibra(150);
							add_particles(2, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						}
						// Puts the camel back in the tile it came from, 20 or 235 units from its
						// low edge on the side it crossed, and keeps tile tracking on that tile.
						cameldatas[5 * 7 + y] = (cameldatas[9 * 7 + y] << 8) + 20 + x * 215;

						cameldatas[3 * 7 + y] = 0;

						ncx = cameldatas[9 * 7 + y];

					} else if (dn == 1 && abs(cameldatas[4 * 7 + y]) < 10000) {

						if (y == 0) {
							setVibra(150);
							add_particles(2, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						}

						cameldatas[6 * 7 + y] = (cameldatas[10 * 7 + y] << 8) + 20 + x * 215;
						cameldatas[4 * 7 + y] = 0;

						ncy = cameldatas[10 * 7 + y];
					} else {

						cameldatas[13 * 7 + y] = 5;
						cameldatas[8 * 7 + y] = gametime;

						if (y == 0) {
							setVibra(300);
							add_particles(6, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0], cameldatas[3 * 7 + 0] * 3,
									cameldatas[4 * 7 + 0] * 3);
						} else {
							add_particles(4, cameldatas[5 * 7 + y], cameldatas[6 * 7 + y], cameldatas[3 * 7 + y] * 3,
									cameldatas[4 * 7 + y] * 3);
						}
					}
				} else if (rt == 1) {

					// Type 1 tiles cap each axis at 4096 either way, a quarter of cmax.
					if (cameldatas[3 * 7 + y] > 4096) {
						cameldatas[3 * 7 + y] = 4096;
					}

					if (cameldatas[3 * 7 + y] < -4096) {
						cameldatas[3 * 7 + y] = -4096;
					}

					if (cameldatas[4 * 7 + y] > 4096) {
						cameldatas[4 * 7 + y] = 4096;
					}

					if (cameldatas[4 * 7 + y] < -4096) {
						cameldatas[4 * 7 + y] = -4096;
					}

				} else {

					// remember the last safe position
					if (abs(cameldatas[11 * 7 + y] - cameldatas[5 * 7 + y])
							+ abs(cameldatas[12 * 7 + y] - cameldatas[6 * 7 + y]) > 512) {
						// The respawn point moves only after more than 512 units (two tiles,
						// Manhattan), so it trails the camel by up to that distance.
						cameldatas[11 * 7 + y] = cameldatas[5 * 7 + y];
						cameldatas[12 * 7 + y] = cameldatas[6 * 7 + y];
					}
				}

				cameldatas[9 * 7 + y] = ncx;
				cameldatas[10 * 7 + y] = ncy;

				int tdx = 0;
				int tdy = 0;

				if (y == 0) {
					tdx = xdir;
					tdy = ydir;
				} else {

					int _bx = 0;
					int _by = 0;

					int dir = getroute(destx, desty);
					int upcoming_tile = tiletypetable[gettile(destx, desty)];

					// A route below 1, or a next tile of type 3 or 1, falls back to the current
					// tile's route.
					if (dir < 1 || upcoming_tile == 3 || upcoming_tile == 1) {
						dir = getroute(ncx, ncy);
					}

					// Route byte: the low two bits give x, the rest give y, with 2 meaning -1;
					// route 6 means x -1, y +1.
					tdx = dir % 4;
					if (tdx == 2) {
						tdx = -1;
					}

					tdy = dir >> 2;

					if (tdy == 2) {
						tdy = -1;
					}

					// With no vertical route, vertical drift beyond 2048 either way is steered
					// against.
					if (tdy == 0) {
						if (cameldatas[4 * 7 + y] > 2048) {
							tdy = -1;
						} else if (cameldatas[4 * 7 + y] < -2048) {
							tdy = 1;
						}
					}

					// finished camels stop steering
					if (cameldatas[14 * 7 + y] != -1) {
						tdx = 0;
						tdy = 0;
					}
				}

				// direction of the current movement
				c_angle = 0;
				if (cameldatas[3 * 7 + y] > 0) {
					c_angle = 1;
				} else if (cameldatas[3 * 7 + y] < 0) {
					c_angle = -1;
				}

				int t_angle = 0;
				if (cameldatas[4 * 7 + y] > 0) {
					t_angle = 1;
				} else if (cameldatas[4 * 7 + y] < 0) {
					t_angle = -1;
				}

				// Strength 110 gives 216 in x and 432 in y per step, reduced when already moving
				// the steered way and never below 0.
				int accx = (cameldatas[17 * 7 + y] - 2) << 1;
				int accy = (cameldatas[17 * 7 + y] - 2) << 2;

				if (c_angle == tdx) {
					accx -= abs(cameldatas[3 * 7 + y] >> 9);
				}

				if (accx < 0) {
					accx = 0;
				}

				if (t_angle == tdy) {
					accy -= abs(cameldatas[3 * 7 + y] >> 9);
				}

				if (accy < 0) {
					accy = 0;
				}

				int cmax = 4096 * 4;

				if (y == 0) {
					cmax = 4096 * 4;
				}

				// The player's x speed changes only while a horizontal key is held; without one it
				// keeps its value, friction included.
				if (y == 0) {
					if (tdx != 0) {
						cameldatas[3 * 7 + y] += tdx * accx;
						cameldatas[3 * 7 + y] -= (c_angle << 4) + (cameldatas[3 * 7 + y] >> 6); // friction

						// c_angle is taken before acceleration, so a step that flips the sign ends
						// at 0; reversing always passes through zero speed.
						if (c_angle == -1 && cameldatas[3 * 7 + y] > 0) {
							cameldatas[3 * 7 + y] = 0;
						}

						if (c_angle == 1 && cameldatas[3 * 7 + y] < 0) {
							cameldatas[3 * 7 + y] = 0;
						}

						if (cameldatas[3 * 7 + y] > cmax) {
							cameldatas[3 * 7 + y] = cmax;
						}

						if (cameldatas[3 * 7 + y] < -cmax) {
							cameldatas[3 * 7 + y] = -cmax;
						}
					}
				} else {
					cameldatas[3 * 7 + y] += tdx * accx;
					cameldatas[3 * 7 + y] -= (c_angle << 4) + (cameldatas[3 * 7 + y] >> 6); // friction

					if (c_angle == -1 && cameldatas[3 * 7 + y] > 0) {
						cameldatas[3 * 7 + y] = 0;
					}

					if (c_angle == 1 && cameldatas[3 * 7 + y] < 0) {
						cameldatas[3 * 7 + y] = 0;
					}

					if (cameldatas[3 * 7 + y] > cmax) {
						cameldatas[3 * 7 + y] = cmax;
					}

					if (cameldatas[3 * 7 + y] < -cmax) {
						cameldatas[3 * 7 + y] = -cmax;
					}

				}

				cameldatas[4 * 7 + y] += (tdy) * accy;
				cameldatas[4 * 7 + y] -= (t_angle << 4) + (cameldatas[4 * 7 + y] >> 6); // friction

				if (t_angle == -1 && cameldatas[4 * 7 + y] > 0) {
					cameldatas[4 * 7 + y] = 0;
				}

				if (t_angle == 1 && cameldatas[4 * 7 + y] < 0) {
					cameldatas[4 * 7 + y] = 0;
				}

				if (cameldatas[4 * 7 + y] > cmax) {
					cameldatas[4 * 7 + y] = cmax;
				}

				if (cameldatas[4 * 7 + y] < -cmax) {
					cameldatas[4 * 7 + y] = -cmax;
				}

				// At cmax 16384 a camel moves 32 units, an eighth of a tile, per step.
				cameldatas[5 * 7 + y] += cameldatas[3 * 7 + y] >> 9;
				cameldatas[6 * 7 + y] += cameldatas[4 * 7 + y] >> 9;

			}
			for (int y = 0; y < MAXCAMELS; y++) {
				for (int j = y + 1; j < MAXCAMELS; j++) {

					// Camels in state 5 never collide; otherwise within 160 units in x and 96 in y
					// both are marked and pushed 16 apart on each axis.
					if (cameldatas[13 * 7 + y] < 5 && cameldatas[13 * 7 + j] < 5
							&& abs(cameldatas[5 * 7 + y] - cameldatas[5 * 7 + j]) < 160
							&& abs(cameldatas[6 * 7 + y] - cameldatas[6 * 7 + j]) < 96) {
						camelColl[y] = true;
						camelColl[j] = true;

						int yc5 = cameldatas[5 * 7 + y];
						int yc6 = cameldatas[6 * 7 + y];

						int jc5 = cameldatas[5 * 7 + j];
						int jc6 = cameldatas[6 * 7 + j];

						// Equal positions take the else branch: y moves +16, j moves -16.
						if (yc5 < jc5) {
							cameldatas[5 * 7 + y] += -16;
							cameldatas[5 * 7 + j] += 16;
						} else {
							cameldatas[5 * 7 + y] += 16;
							cameldatas[5 * 7 + j] += -16;
						}

						if (yc6 < jc6) {
							cameldatas[6 * 7 + y] += -16;
							cameldatas[6 * 7 + j] += 16;
						} else {
							cameldatas[6 * 7 + y] += 16;
							cameldatas[6 * 7 + j] += -16;
						}

						// Speeds are exchanged only on the first tick of contact; later
						// overlapping ticks just push the positions apart.
						if (!camelLColl[y] && !camelLColl[j]) {

							// Push feedback only for contacts with the player, at most once per
							// 300 ms of smoothtime.
							if ((y == 0 || j == 0) && smoothtime - lastpushsound > 300) {
								lastpushsound = smoothtime;

								add_particles(4, cameldatas[5 * 7 + 0], cameldatas[6 * 7 + 0],
										cameldatas[3 * 7 + 0] * 3, cameldatas[4 * 7 + 0] * 3);

								setVibra(100);
							}

							int y1 = cameldatas[3 * 7 + y];
							int y2 = cameldatas[4 * 7 + y];

							int j1 = cameldatas[3 * 7 + j];
							int j2 = cameldatas[4 * 7 + j];

							// the stronger camel is pushed less
							int pri = cameldatas[17 * 7 + y] - cameldatas[17 * 7 + j];
							int rpri = -pri;

							// Each weight is 64 plus the strength gap, floored at 8, so no camel
							// ever takes less than an eighth of the exchange.
							pri += 64;
							rpri += 64;

							if (pri < 8) {
								pri = 8;
							}

							if (rpri < 8) {
								rpri = 8;
							}

							// Field 3 still equals y1 here, so this is y1 + 2 * (j1 - y1) * rpri /
							// 64. At equal strength (rpri 64), y1 = 1000 and j1 = 0 give -1000 for
							// this camel and 2000 for the other.
							cameldatas[3 * 7 + y] = (cameldatas[3 * 7 + y] + ((j1 * 2 - y1 - cameldatas[3 * 7 + y])
									* rpri >> 6));
							cameldatas[4 * 7 + y] = (cameldatas[4 * 7 + y] + ((j2 * 2 - y2 - cameldatas[4 * 7 + y])
									* rpri >> 6));

							cameldatas[3 * 7 + j] = (cameldatas[3 * 7 + j] + ((y1 * 2 - j1 - cameldatas[3 * 7 + j])
									* pri >> 6));
							cameldatas[4 * 7 + j] = (cameldatas[4 * 7 + j] + ((y2 * 2 - j2 - cameldatas[4 * 7 + j])
									* pri >> 6));

						}

					}
				}
			}

		}

		// dust particles and finish placings
		for (int y = 0; y < MAXCAMELS; y++) {

			// Dust only within 1024 units (four tiles, Manhattan) of the player; the +1 keeps the
			// modulus non-zero when timedelta is 0.
			int t1 = abs(cameldatas[5 * 7 + y] - cameldatas[5 * 7 + 0]) + abs(cameldatas[6 * 7 + y] - cameldatas[6 * 7 + 0]);
			int t2 = abs(cameldatas[16 * 7 + y] - cameldatas[3 * 7 + y]);

			if (t1 < 1024 && t2 > 0) {
				if ((rand() % ((timedelta << 4) + 1)) < t2) {
					add_particles(1, cameldatas[5 * 7 + y], cameldatas[6 * 7 + y], cameldatas[3 * 7 + y],
							cameldatas[4 * 7 + y]);
				}
			}

			if (cameldatas[14 * 7 + y] == -1) {
				// 34560 is tile 135; field 14 is set once, from -1 to the next placing.
				if (cameldatas[5 * 7 + y] > 34560) { // finish line

					cameldatas[14 * 7 + y] = current_placing;

					current_placing++;

					if (gamemode != 0) {
						if (current_placing == 3) {
							p_options[11] = 0;
						}
					}
				}
			}

		}

		for (int y = 0; y < MAXCAMELS; y++) {

			camelLColl[y] = camelColl[y];
			camelColl[y] = false;

			// Counts half the y speed.
			int speed = abs(cameldatas[3 * 7 + y]) + abs(cameldatas[4 * 7 + y] >> 1);
			if (cameldatas[13 * 7 + y] == 5) {

				int dt = gametime - cameldatas[8 * 7 + y];

				if (cameldatas[2 * 7 + y] > 18) { // fall finished

					// runinfadetime after the crash the camel returns to the last safe position in
					// state 4 with zero speed.
					if (gametime - cameldatas[8 * 7 + y] > runinfadetime) {

						cameldatas[5 * 7 + y] = cameldatas[11 * 7 + y];
						cameldatas[6 * 7 + y] = cameldatas[12 * 7 + y];
						cameldatas[9 * 7 + y] = cameldatas[5 * 7 + y] >> 8;
						cameldatas[10 * 7 + y] = cameldatas[6 * 7 + y] >> 8;
						cameldatas[13 * 7 + y] = 4;

						cameldatas[3 * 7 + y] = 0;
						cameldatas[4 * 7 + y] = 0;

					}

				} else {
					// Height is dt * dt / 16384 - dt / 16: 0 at dt 1024, 22 at dt 1300; above 18
					// the crash particles fire and the timer restarts.
					cameldatas[2 * 7 + y] = (dt * dt >> 14) - (dt >> 4);
					cameldatas[0 * 7 + y] = (cameldatas[3 * 7 + y] * dt * 3) >> 16;
					cameldatas[1 * 7 + y] = (cameldatas[4 * 7 + y] * dt * 3) >> 16;

					if (cameldatas[2 * 7 + y] > 18) { // crash particles
						add_particles(6, cameldatas[5 * 7 + y] + cameldatas[0 * 7 + y],
								cameldatas[6 * 7 + y] + cameldatas[1 * 7 + y] - 192,
								cameldatas[3 * 7 + y] * 3, cameldatas[4 * 7 + y] * 3);
						add_particles(6, cameldatas[5 * 7 + y] + cameldatas[0 * 7 + y],
								cameldatas[6 * 7 + y] + cameldatas[1 * 7 + y] - 192,
								cameldatas[3 * 7 + y] * 3, cameldatas[4 * 7 + y] * 3);

						cameldatas[8 * 7 + y] = gametime;
					}

				}

			} else { // running

				cameldatas[0 * 7 + y] = 0;
				cameldatas[1 * 7 + y] = 0;
				cameldatas[2 * 7 + y] = 0;

				// Nearly stopped: states 1 and 2 restart the timer, then state 0 for 1000 ms, 3
				// until 1500 ms, then 4.
				if (speed < 256) {

					if (cameldatas[13 * 7 + y] == 1 || cameldatas[13 * 7 + y] == 2) {
						cameldatas[8 * 7 + y] = gametime;
					}

					if (gametime - cameldatas[8 * 7 + y] < runinfadetime) {
						cameldatas[13 * 7 + y] = 0;
					} else if (gametime - cameldatas[8 * 7 + y] < runinfadetime + 500) {
						cameldatas[13 * 7 + y] = 3;
					} else if (gametime - cameldatas[8 * 7 + y] >= runinfadetime + 500) {
						cameldatas[13 * 7 + y] = 4;
					}
				} else if (cameldatas[13 * 7 + y] == 4) {
					cameldatas[13 * 7 + y] = 3;
				} else if (speed >= 10000) {
					if (cameldatas[3 * 7 + y] >= 0) {
						if (cameldatas[13 * 7 + y] != 2) {
							cameldatas[8 * 7 + y] = 0;
						}
						cameldatas[13 * 7 + y] = 2;

						speed -= 5000;

					} else {
						if (cameldatas[13 * 7 + y] != 1) {
							cameldatas[8 * 7 + y] = 0;
						}
						cameldatas[13 * 7 + y] = 1;
					}
				} else {
					if (cameldatas[13 * 7 + y] != 1) {
						cameldatas[8 * 7 + y] = 0;
					}
					cameldatas[13 * 7 + y] = 1;
				}

				// Speed 5000 over 30 ms adds 27; state 2 subtracts 5000 first, so speed 10000 also
				// adds 27.
				cameldatas[8 * 7 + y] += (timedelta * speed * 3) >> 14;

			}

			// Past x 35840, the map width in units, x wraps to 0.
			if (cameldatas[5 * 7 + y] > mapwidth << 8) {
				cameldatas[5 * 7 + y] = 0;
			}
		}
	}

}
