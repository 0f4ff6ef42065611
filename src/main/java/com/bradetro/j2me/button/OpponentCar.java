/*
 * Models one kart as a SpriteNode placed by offset (sideways) and distance (along the lap), with
 * position adding in completed laps. setTrack fills static fields that all cars share: the current
 * track, road width, lap length and three lane centres. load reads the kart's speed, acceleration,
 * handling and difficulty from a byte array. updateRelative moves a car along by setting its speed
 * from the gap to another car, changes lanes and fires tricks. update steps speed and heading
 * through a state machine fed by requestState, where recordSample can force the slowdown state 8
 * for karts loaded as the player.
 */
package com.bradetro.j2me.button;

import com.bradetro.j2me.racetrack.TrackPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class OpponentCar extends SpriteNode {
    /**
     * Offsets of the three lane centres, filled by setTrack; setLane leaves the offset alone until
     * they exist.
     */
    public static int[] lanePositions;
    /**
     * Compared with lastHitTime so that forced lane changes come more than 20 frames apart.
     */
    public static int frameTime;
    public static TrackBackground currentTrack;
    public static int laneWidth;
    public static int roadWidth;
    public static int lapLength;
    private byte lane;
    private int[] samples;
    /**
     * -1 when idle; a positive value means a boost is running, and it counts down.
     */
    public int boostTimer = -1;
    /**
     * Frames that the spin states 9 and 10 last before resetStateIfDone returns the car to state
     * 1; steer sets it to -1 at the road edge.
     */
    public int cooldown = -1;
    public int checkpoint;
    public int heading;
    private int sampleIndex;
    public byte turnState;
    /**
     * Running total of the latest recorded samples; above 5500 either way it forces state 8.
     */
    public int sampleSum;
    private int baseSpeed;
    public int fixedX;
    private int difficulty;
    /**
     * -1 means no trick, 1 a boost, and any other positive value drops a sprite at the car's spot.
     */
    public int pendingTrickType = -1;
    public int lap;
    private int handling;
    public int targetSpeed;
    private int lastHitTime;
    private byte acceleration;
    private int cruiseSpeed;
    public TrackPoint trackPath = new TrackPoint();
    public int speed;
    /**
     * State 1 is normal driving.
     */
    public int state = 1;

    public OpponentCar(Layer layer, int distance) {
        super(layer, 0, distance);
    }

    // relative gap to the specified opponent (other)
    private int relativeGap(OpponentCar other) {
        return other.position() - this.position();
    }

    public int position() {
        return this.distance + this.lap * lapLength;
    }

    /**
     * Edge penalties are applied first. States 2 and 9 and states 3 and 10 turn the heading by 3
     * degrees, kept in 0 to 359, and record the speed with opposite signs, so a long turn builds
     * up sampleSum. State 4 accelerates, but only a boost lets speed pass targetSpeed. State 8
     * brakes by 3 and state 5 by 12, neither going below 0.
     */
    public void update() {
        steer(roadWidth);

        if (boostTimer >= 0) {
            boostTimer--;
        }

        switch (this.state) {
            case 2:
            case 9:
                recordSample(-this.speed);
                this.heading += 3;
                if (this.heading >= 360) {
                    this.heading -= 360;
                }
                if (state == 9) {
                    resetStateIfDone();
                    return;
                }
                return;
            case 3:
            case 10:
                recordSample(this.speed);
                this.heading -= 3;
                if (this.heading < 0) {
                    this.heading += 360;
                }
                if (state == 10) {
                    resetStateIfDone();
                    return;
                }
                return;
            case 4:
                recordSample(0);
                this.speed += this.acceleration;
                if (this.speed <= this.targetSpeed || boostTimer > 0) {
                    return;
                }
                this.speed = this.targetSpeed;
                return;
            case 8:
                recordSample(0);
                this.speed -= 3;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                resetStateIfDone();
                return;
            case 1:
                recordSample(0);
                // With no boost the car speeds up towards cruiseSpeed and slows down above
                // targetSpeed. Above 10 boost frames it gains four times its acceleration up to
                // 1.5 times the target, so target 200 caps at 300. In the last ten boost frames it
                // eases back down.
                if (boostTimer <= 0) {
                    if (this.speed < this.cruiseSpeed) {
                        this.speed += this.acceleration;
                        return;
                    } else if (this.speed > this.targetSpeed) {
                        this.speed -= this.acceleration;
                        return;
                    }
                } else if (boostTimer > 10) {
                    if (this.speed < this.targetSpeed + (this.targetSpeed >> 1)) {
                        this.speed += this.acceleration << 2;
                        return;
                    }
                } else if (this.speed > this.targetSpeed) {
                    this.speed -= this.acceleration;
                    return;
                }
                return;
            case 5:
                recordSample(0);
                this.speed -= 12;
                if (this.speed < 0) {
                    this.speed = 0;
                    return;
                }
        }
    }

    /**
     * From the middle lane the car moves to lane 0 or 2, because masking with 2 leaves only those
     * values; from an edge lane it returns to lane 1.
     */
    public void randomizeLane() {
        lastHitTime = frameTime;
        if (this.lane == 1) {
            this.lane = (byte) ((RaceCanvas.random.nextInt() & 2));
        } else {
            this.lane = 1;
        }
    }

    public void steer(int width) {
        // The edge is at ±(width - 30) / 2, because - binds tighter than >>, so width 300 puts it
        // at ±135. Past the edge, a getSideSpeed value beyond 3 towards that side costs 30 speed
        // and turns the heading by a quarter of that value.
        if (this.offset < -(width - 30 >> 1)) {
            cooldown = -1;
            int turn = currentTrack.getSideSpeed();
            if (turn < -3) {
                if (this.speed > 30) {
                    this.speed -= 30;
                } else {
                    this.speed = 0;
                }
                this.heading += turn >> 2;
                if (this.heading < 0) {
                    this.heading += 360;
                }
            }
            // Above speed 60 the edge also triggers a 30 vibration.
            if (this.speed > 60) {
                RaceCanvas.vibrate(30);
                return;
            }
        } else if (this.offset > width - 30 >> 1) {
            cooldown = -1;
            int turn = currentTrack.getSideSpeed();
            if (turn > 3) {
                if (this.speed > 30) {
                    this.speed -= 30;
                } else {
                    this.speed = 0;
                }
                this.heading += turn >> 2;
                if (this.heading > 360) {
                    this.heading -= 360;
                }
            }
            if (this.speed > 60) {
                RaceCanvas.vibrate(30);
                return;
            }
        }
    }

    /**
     * fixedX holds the offset shifted left by 15 bits, so offset 100 becomes 3276800.
     */
    public void setLane(byte lane) {
        this.lane = lane;
        if (lanePositions != null) {
            this.offset = lanePositions[lane];
            this.fixedX = this.offset << 15;
        }
    }

    /**
     * States 6 and 7 are never reset here, and state 8 stays while sampleSum is 5350 or more.
     * States 9 and 10 decrement cooldown on each call and end once it was already below 0; every
     * other state returns to 1.
     */
    public void resetStateIfDone() {
        if (this.state != 6 && this.state != 7 && ((this.state != 8) || (this.sampleSum < 5350))) {
            if ((this.state != 9) && (this.state != 10)) {
                this.state = 1;
                return;
            } else if (cooldown-- < 0) {
                this.state = 1;
                return;
            }
        }

    }

    /**
     * A change is accepted from state 1, and states 6, 8, 9 and 10 are accepted from any state; a
     * boost request (4) is refused while boostTimer is positive.
     */
    public void requestState(int newState) {
        if (((this.state == 1) || (newState == 6) || (newState == 8) || (newState == 9) || (newState == 10)) && ((newState != 4) || (boostTimer <= 0))) {
            this.state = newState;
        }
    }

    public static void setTrack(TrackBackground bg) {
        // Must run before setLane or updateRelative, which both read lanePositions.
        currentTrack = bg;
        roadWidth = currentTrack.roadWidth;
        lapLength = currentTrack.lapLength;
        lanePositions = new int[3];
        for (int i = 0; i < 3; i++) {
            // Three equal lanes centred on 0: roadWidth 300 gives laneWidth 100 and positions
            // -100, 0 and 100.
            lanePositions[i] = (laneWidth = roadWidth / 3) * i
                    + (laneWidth >> 1) - (roadWidth >> 1);
        }
    }

    public void load(int kartIndex, byte[] fileData, boolean isPlayer) {
        DataInputStream stream =
                new DataInputStream(new ByteArrayInputStream(fileData));

        // Skip to this kart's speed entry
        try {
            // Speeds are big-endian shorts from byte 129, two bytes per kart. The byte tables at
            // 137, 141 and 145 leave room for four karts each.
            stream.skip(129);
            stream.skip(kartIndex << 1);
            this.targetSpeed = stream.readShort();
            if (!isPlayer) {
                // Computer karts lose an eighth of the speed, so 200 becomes 175; the player
                // cruises at three quarters, so 200 gives 150.
                this.targetSpeed -= this.targetSpeed >> 3;
            } else {
                this.cruiseSpeed = this.targetSpeed - (this.targetSpeed >> 2);
            }
            this.baseSpeed = this.targetSpeed;
            stream.close();
        } catch (IOException ioe) {
            // If the stream cannot be read, both speeds fall back to 100.
            this.baseSpeed = 100;
            this.targetSpeed = 100;
        }

        // These single bytes are read straight from the array.
        this.acceleration = fileData[137 + kartIndex];
        this.handling = fileData[141 + kartIndex];
        this.difficulty = fileData[145 + kartIndex];

        if (isPlayer) {
            // Only the player kart records samples, so for other karts recordSample returns at
            // once and never forces state 8.
            this.samples = new int[15];
        }
    }

    // moves the car on, adjusting speed to the gap to the given car, and returns the new gap
    public int updateRelative(OpponentCar other) {
        int gap = relativeGap(other);
        // Past 10000 either way the target speed follows the gap: a gap of 12800 to a car ahead
        // gives base + 100, and one of 12800 behind gives base - 100.
        if (Math.abs(gap) - 10000 > 0) {
            this.targetSpeed = this.baseSpeed + (gap >> 7);
        }

        if (boostTimer > 0) {
            // A boost fixes speed at 1.5 times baseSpeed until the timer runs out.
            this.speed =
                    this.baseSpeed + (this.baseSpeed >> 1);
            boostTimer--;
        } else if (this.speed < this.targetSpeed) {
            this.speed += this.acceleration;
        } else if (this.speed > this.targetSpeed) {
            this.speed -= this.acceleration;
        }

        // One frame in 128 changes lane at random. Otherwise, more than 20 frames after the last
        // change, cars ahead in the list within 1024 and less than 40 apart sideways force a
        // change.
        if ((RaceCanvas.random.nextInt() & 127) == 127) {
            randomizeLane();
        } else if (frameTime - lastHitTime > 20) {
            SpriteNode near = this.next;
            for (int dist = distanceTo(near, lapLength); dist > 0 &&
                    (dist < 1024); dist = distanceTo(near, lapLength)) {
                if (Math.abs(this.offset - near.offset) < 40) {
                    randomizeLane();
                    break;
                }
                near = near.next;
            }
        }

        // ease towards the lane centre, snapping once close enough
        int laneDelta = this.offset - lanePositions[this.lane];
        if (laneDelta < -10) {
            this.offset += 10;
        } else if (laneDelta > 10) {
            this.offset -= 10;
        } else if (laneDelta != 0) {
            this.offset = lanePositions[this.lane];
        }

        // A pending trick fires in about one frame in 64.
        if ((this.pendingTrickType > 0) && ((RaceCanvas.random.nextInt() & 63) == 0)) {
            if (this.pendingTrickType == 1) {
                boostTimer = 40;
                this.pendingTrickType = -1;
            } else {
                spawnCopy(currentTrack.sprites,
                        currentTrack.layers[1]);
            }
        }
        this.distance += this.speed;
        // Only one lap is removed per call, so speed must stay below lapLength.
        if (this.distance > lapLength) {
            this.distance -= lapLength;
            this.lap++;
        }
        return relativeGap(other);
    }

    /**
     * A ring buffer of 15 entries. After each store the entry at the next index is subtracted, so
     * sampleSum holds the latest 14 samples; steady turning at speed 400 gives 14 times 400 =
     * 5600, which is past 5500 and sets state 8.
     */
    public void recordSample(int newSample) {
        if (samples == null) {
            return;
        }

        samples[sampleIndex] = newSample;
        sampleSum += newSample;
        sampleIndex++;
        if (this.sampleIndex == samples.length) {
            this.sampleIndex = 0;
        }
        this.sampleSum -= samples[this.sampleIndex];
        if (Math.abs(this.sampleSum) > 5500) {
            this.state = 8;
        }
    }

    /**
     * The new sprite copies the car's offset and distance; the list is sorted again so that
     * ordering by distance holds, and the trick is used up.
     */
    public void spawnCopy(SpriteNode node, Layer layer) {
        node.insert(new SpriteNode(layer, this.offset, this.distance));
        node.sortList();
        this.pendingTrickType = -1;
    }
}
